package ir.calrano.ticketadminqazvinticket;

import api.ApiRequest;

import org.json.JSONException;
import org.json.JSONObject;

class RenewCallback implements ApiRequest.ApiCallback{
    final RenewTask renewTask;

    RenewCallback(RenewTask renewTask) {
        this.renewTask = renewTask;
    }

    @Override
    public void onStart() {

    }

    @Override
    public void onResponse(String response) {
        try{
            JSONObject result = new JSONObject(response);
            // Stores the token locally once the server accepts it (stat above 0). A response that
            // is not JSON or has no stat leaves prefs unchanged.
            if(result.getInt("stat") > 0)
                App.prefsEditor.putString("token", renewTask.token).apply();
        }catch (JSONException ignored){}
    }
}
