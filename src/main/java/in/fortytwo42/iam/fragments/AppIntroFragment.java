/*
 * Renders one intro page from values packed into its arguments by newInstance and read back in
 * onCreate. The page number decides which views show. Page 0 shows the description block and terms
 * text. Page 1 shows the title and description. Page 2 and above show the terms-agreement
 * checkbox. Ticking that checkbox reports through the OnNextEnabledListener, which can be set at
 * any time, since it is read on each change.
 */
package in.fortytwo42.iam.fragments;

import listeners.OnNextEnabledListener;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import in.fortytwo42.iam.R;
import in.fortytwo42.iam.activities.TermsAndConditionActivity;

import java.util.Objects;

public final class AppIntroFragment extends BaseFragment {

  private CharSequence titleText, descText;
  private int drawableRes;
  private int backgroundColor;
  private int pageNumber;
  private OnNextEnabledListener listener;

  /**
   * These keys must match the ones read back in onCreate.
   */
  public static AppIntroFragment newInstance(
      CharSequence title, CharSequence desc, int image, int background, int page) {
    AppIntroFragment fragment = new AppIntroFragment();
    Bundle bundle = new Bundle();
    bundle.putCharSequence("title", title);
    bundle.putCharSequence("desc", desc);
    bundle.putInt("drawable", image);
    bundle.putInt("bg_color", background);
    bundle.putInt("page_number", page);
    fragment.setArguments(bundle);
    return fragment;
  }

  /**
   * Static accessor used by the checkbox callback to read the current listener.
   */
  static OnNextEnabledListener getListener(AppIntroFragment fragment) {
    return fragment.listener;
  }

  public void setListener(OnNextEnabledListener listener) {
    this.listener = listener;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // With no arguments or an empty bundle, every field keeps its default: null text, 0 ids and
    // colour, and page 0.
    if (getArguments() != null && getArguments().size() != 0) {
      drawableRes = getArguments().getInt("drawable");
      titleText = getArguments().getCharSequence("title");
      descText = getArguments().getCharSequence("desc");
      backgroundColor = getArguments().getInt("bg_color");
      // A bundle without page_number falls back to page 0, the page with the terms text.
      pageNumber = getArguments().containsKey("page_number") ? getArguments().getInt("page_number") : 0;
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.fragment_app_intro, container, false);
    TextView title = view.findViewById(R.id.text_title);
    TextView desc = view.findViewById(R.id.text_desc);
    TextView terms = view.findViewById(R.id.text_terms);
    TextView tAcLink = view.findViewById(R.id.tAcLink);
    ImageView image = view.findViewById(R.id.img_icon);
    LinearLayout layout = view.findViewById(R.id.linear_intro);
    RelativeLayout termsAgree = view.findViewById(R.id.rlTermsAgree);
    RelativeLayout textDescLayout = view.findViewById(R.id.rlDescText);
    CheckBox individualCheckBox = view.findViewById(R.id.tandcCheckBox);

    title.setText(titleText);
    desc.setText(descText);
    // requireNonNull throws if the fragment is not attached to an activity when its view is built.
    image.setImageDrawable(ContextCompat.getDrawable(Objects.requireNonNull(getActivity()), drawableRes));
    layout.setBackgroundColor(backgroundColor);
    // Visibility by page: for page 0, the description, its layout and the terms text show while
    // the title and agreement are hidden. For page 1, the title and description show. For page 3,
    // the title and agreement show and the description is hidden.
    if (pageNumber < 2) {
      termsAgree.setVisibility(View.GONE);
      desc.setVisibility(View.VISIBLE);
    } else {
      desc.setVisibility(View.GONE);
      termsAgree.setVisibility(View.VISIBLE);
    }
    if (pageNumber == 0) {
      textDescLayout.setVisibility(View.VISIBLE);
      terms.setVisibility(View.VISIBLE);
      title.setVisibility(View.GONE);
    } else {
      textDescLayout.setVisibility(View.GONE);
      terms.setVisibility(View.GONE);
      title.setVisibility(View.VISIBLE);
    }
    tAcLink.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        Intent intent = new Intent(getActivity(), TermsAndConditionActivity.class);
        startActivity(intent);
      }
    });
    // The checkbox state becomes the listener's next-enabled flag. With no listener set, the
    // change is ignored.
    individualCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (getListener(AppIntroFragment.this) != null) {
          getListener(AppIntroFragment.this).setNextEnabled(isChecked);
        }
      }
    });
    return view;
  }

  @Override
  String getScreenClass() {
    return AppIntroFragment.class.getSimpleName();
  }

  @Override
  String getScreenName() {
    return AppIntroFragment.class.getSimpleName();

  }
}
