package com.mitemex.android.bibleis;

import android.app.Application;

import com.mitemex.android.bibleis.rest.EmailCaptureService;
import com.mitemex.android.bibleis.utils.GlobalResources;
import com.mitemex.android.bibleis.utils.RestClient;
import com.rendavio.library.RendaVio;

import io.branch.referral.Branch;
import retrofit.RestAdapter;

/**
 * The application: sets up, once per process, what the screens and services expect to be ready
 * (build type, Branch, the RendaVio tracker), and keeps app-wide state.
 */
public class BibleIs extends Application {

    private static EmailCaptureService sCaptureEmailService = null;

    /**
     * Whether the text settings panel was opened in this process; reported when the main screen
     * closes.
     */
    private boolean m_text_control_panel_opened = false;

    @Override
    public void onCreate() {
        super.onCreate();

        GlobalResources.initBuildType(this);

        // Branch.getInstance() (LaunchActivity) needs the app-level instance.
        Branch.getAutoInstance(this);

        // RendaVio.getInstance() is used without a null check when reading and listening events
        // are sent.
        RendaVio.initializeWithApiKey(this, "YOUR_RENDAVIO_API_KEY", getPackageName(),
                getString(R.string.app_name), GlobalResources.getVersionName(this));
    }

    /**
     * The e-mail capture service at <server>/capture, built on first use.
     */
    public static synchronized EmailCaptureService getCaptureEmailService() {
        if (sCaptureEmailService == null) {
            RestAdapter adapter = new RestAdapter.Builder()
                    .setEndpoint(RestClient.getServerUrl() + "/capture")
                    .build();
            sCaptureEmailService = adapter.create(EmailCaptureService.class);
        }
        return sCaptureEmailService;
    }

    public void textControlPanelOpened() {
        m_text_control_panel_opened = true;
    }

    public boolean wasTextControlPanelOpened() {
        return m_text_control_panel_opened;
    }
}
