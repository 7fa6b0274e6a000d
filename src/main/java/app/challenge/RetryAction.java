/*
 * Dialog action that reruns device registration with the handler and challenge held by its
 * DeviceRegisterCallback.
 */
package app.challenge;

import callbacks.DialogCallback;

class RetryAction implements DialogCallback {
    final DeviceRegisterCallback owner;

    RetryAction(DeviceRegisterCallback owner) {
        this.owner = owner;
    }

    @Override
    public void onAction() {
        owner.handler.registerDevice(owner.instance);
    }
}
