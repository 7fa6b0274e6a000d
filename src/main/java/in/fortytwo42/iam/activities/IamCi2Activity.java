package in.fortytwo42.iam.activities;

import android.os.Bundle;

import in.fortytwo42.iam.BaseApplication;
import in.fortytwo42.iam.listeners.IAMCI2Listener;
import in.fortytwo42.iam.utils.IAMCI2Helper;

/**
 * A screen that uses the IAMCI2 SDK. All screens share one helper, so each one registers itself
 * as the helper's listener when it is created and again whenever it comes back to the front.
 */
public abstract class IamCi2Activity extends BaseActivity implements IAMCI2Listener {

    IAMCI2Helper iamci2Helper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        iamci2Helper = BaseApplication.getInstance().getStartupRouter().getIamci2Helper();
        iamci2Helper.setIamci2Listener(this);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        iamci2Helper.setIamci2Listener(this);
    }
}
