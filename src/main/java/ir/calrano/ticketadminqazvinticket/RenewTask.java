/*
 * Sends a refreshed messaging token to the server's Init controller as a reNew action.
 * RenewCallback saves the token to preferences once the server reports success.
 */
package ir.calrano.ticketadminqazvinticket;

import api.ApiRequest;

class RenewTask implements Runnable{
    final String token;
    RenewTask(MessageService messageService, String token) {
        this.token = token;
    }

    @Override
    public void run() {
        new ApiRequest()
                .setController("Init")
                .addHeader("Client", App.clientId)
                .addParam("action", "reNew")
                .addParam("token", token)
                .setCallback(new RenewCallback(this))
                .execute();
    }
}
