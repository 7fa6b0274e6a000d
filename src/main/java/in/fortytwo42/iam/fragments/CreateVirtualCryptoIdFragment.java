/*
 * Shows a QR image supplied by the host activity, which must implement VirtualCryptoIdListener.
 * Once its views exist, the fragment calls onScreenReady; the host then calls showPlaceholder
 * while it works and showBitmap with the result. Both the refresh icon and the retry text call
 * onRetryRequested.
 */
package in.fortytwo42.iam.fragments;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import in.fortytwo42.iam.R;
import in.fortytwo42.iam.utils.ActivityUtils;

public class CreateVirtualCryptoIdFragment extends BaseFragment implements View.OnClickListener {


    private VirtualCryptoIdListener listener;

    private ImageView qrImage;

    private View progressView;

    
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        qrImage = view.findViewById(R.id.iv_qr);
        TextView retry = view.findViewById(R.id.tv_load_qr);
        ImageView refreshButton = view.findViewById(R.id.iv_refresh);
        progressView = view.findViewById(R.id.fl_wait);
        refreshButton.setOnClickListener(this);
        retry.setOnClickListener(this);
        // listener is null only after onDetach, so an attached fragment always reports ready.
        if(listener != null){
            listener.onScreenReady();
        }
    }

    @Override
    public void onAttach(Context context){
        super.onAttach(context);
            if(!(context instanceof VirtualCryptoIdListener)){
                throw new RuntimeException(context.toString() + " must implement VirtualCryptoIdDecryptionListener");
            }
        listener = (VirtualCryptoIdListener) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_qr_display, container, false);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared on detach, which is why onClick checks it for null.
        listener = null;
    }

    @Override
    public void onClick(View view){
        // Both clickable views share this handler, so it does not check which one was tapped.
        if(ActivityUtils.isClickAllowed()){
            if (listener != null) {
                listener.onRetryRequested();
            }
        }
    }

    @Override
    String getScreenName(){
        return "CreateVirtualCryptoIDFragment";
    }

    @Override
    String getScreenClass(){
        return "CreateVirtualCryptoIDFragment";
    }

    public void showPlaceholder() {
        qrImage.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.qr_placeholder));
        // The progress overlay stays visible over the placeholder until showBitmap hides it.
        progressView.setVisibility(View.VISIBLE);
    }

    public void showBitmap(Bitmap bmp) {
        qrImage.setImageBitmap(bmp);
        progressView.setVisibility(View.GONE);
    }

    /**
     * Implemented by the host activity: onScreenReady asks for the first image and
     * onRetryRequested asks for it again.
     */
    public interface VirtualCryptoIdListener {

        void onScreenReady();

        void onRetryRequested();

    }
}
