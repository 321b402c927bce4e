/*
 * Stand-in for the barcode-scanner view library the app was written for, which no registry serves.
 * It opens android.hardware.Camera, decodes each preview frame (NV21) with com.google.zxing:core and
 * hands the first code it finds to the listener on the main thread, then waits for resumeScan.
 * Only the members ScanActivity calls are here.
 */
package scanner;

import android.content.Context;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceView;
import android.widget.FrameLayout;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.io.IOException;

public class ScannerView extends FrameLayout implements Camera.PreviewCallback {

    public interface ScannerResultListener {
        void onScanResult(Result result);
    }

    private final Handler mainThread = new Handler(Looper.getMainLooper());
    private final MultiFormatReader reader = new MultiFormatReader();
    private final SurfaceView preview;
    private ScannerResultListener listener;
    private Camera camera;
    /** A result has been handed on; frames are passed over until resumeScan. */
    private boolean holding;

    public ScannerView(Context context) {
        super(context);
        preview = new SurfaceView(context);
        addView(preview);
    }

    public void setResultHandler(ScannerResultListener listener) {
        this.listener = listener;
    }

    public void startScan() {
        if (camera == null) {
            camera = Camera.open();
            if (camera == null) return;
            try {
                camera.setPreviewDisplay(preview.getHolder());
            } catch (IOException ignored) {
                // frames still arrive through the preview callback
            }
            camera.setPreviewCallback(this);
            camera.startPreview();
        }
        holding = false;
    }

    public void stopScan() {
        if (camera == null) return;
        camera.setPreviewCallback(null);
        camera.stopPreview();
        camera.release();
        camera = null;
    }

    public void resumeScan(ScannerResultListener listener) {
        this.listener = listener;
        holding = false;
    }

    public void setFlash(boolean on) {
        if (camera == null) return;
        Camera.Parameters parameters = camera.getParameters();
        parameters.setFlashMode(on ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF);
        camera.setParameters(parameters);
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        if (holding || listener == null || data == null) return;
        Camera.Size size = camera.getParameters().getPreviewSize();
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, size.width, size.height,
                0, 0, size.width, size.height, false);
        try {
            Result result = reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
            holding = true;
            ScannerResultListener target = listener;
            mainThread.post(() -> target.onScanResult(result));
        } catch (ReaderException ignored) {
            // no code in this frame
        } finally {
            reader.reset();
        }
    }
}
