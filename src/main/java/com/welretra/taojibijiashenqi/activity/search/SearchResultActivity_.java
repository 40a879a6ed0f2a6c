package com.welretra.taojibijiashenqi.activity.search;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welretra.taojibijiashenqi.R;
import com.welretra.taojibijiashenqi.widget.xlistview.XListView;

import org.androidannotations.api.SdkVersionHelper;
import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

/**
 * This subclass binds views and clicks for SearchResultActivity. It must be the class that is
 * started, as SearchFragment does, or no fields are injected.
 */
@SuppressLint("InflateParams") public final class SearchResultActivity_
  extends SearchResultActivity
  implements HasViews, OnViewChangedListener
{

  private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // This activity's notifier is swapped in around init_ and super.onCreate, so listeners
    // registered during them attach here. The previous notifier is restored afterwards.
    OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
    init_(savedInstanceState);
    super.onCreate(savedInstanceState);
    OnViewChangedNotifier.replaceNotifier(previousNotifier);
    // The override below fires notifyViewChanged, which runs onViewChanged and then onAfterView.
    setContentView(R.layout.activity_search_result);
  }

  private void init_(Bundle savedInstanceState) {
    // This registers the activity so onViewChanged runs whenever the notifier fires.
    OnViewChangedNotifier.registerOnViewChangedListener(this);
  }

  @Override
  public void setContentView(int layoutResID) {
    super.setContentView(layoutResID);
    // Every setContentView variant binds views again. A second call re-runs onViewChanged and
    // onAfterView.
    onViewChangedNotifier_.notifyViewChanged(this);
  }

  @Override
  public void setContentView(View view, ViewGroup.LayoutParams params) {
    super.setContentView(view, params);
    onViewChangedNotifier_.notifyViewChanged(this);
  }

  @Override
  public void setContentView(View view) {
    super.setContentView(view);
    onViewChangedNotifier_.notifyViewChanged(this);
  }

  public static IntentBuilder_ intent(Context context) {
    return new IntentBuilder_(context);
  }

  public static IntentBuilder_ intent(android.support.v4.app.Fragment supportFragment) {
    return new IntentBuilder_(supportFragment);
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    switch (keyCode) {
      case KeyEvent.KEYCODE_BACK:
        // onBackPressed is called here only below API 5, where the framework does not call it
        // itself. A repeat count of 0 keeps a held key from firing it repeatedly.
        if (SdkVersionHelper.getSdkInt() < 5) {
          if (event.getRepeatCount() == 0) {
            onBackPressed();
          }
        }
        break;
      default:
        break;
    }
    // The key event is always passed on to the superclass.
    return super.onKeyDown(keyCode, event);
  }

  @Override
  public void onViewChanged(HasViews hasViews) {
    // Fields are looked up by id. Any id absent from the layout yields null, hence the null checks
    // before each listener.
    tv_right_title = ((TextView) hasViews.findViewById(R.id.tv_right_title));
    tv_top_title = ((TextView) hasViews.findViewById(R.id.tv_top_title));
    ll_search = ((LinearLayout) hasViews.findViewById(R.id.ll_search));
    tv_search_type = ((TextView) hasViews.findViewById(R.id.tv_search_type));
    et_top_title = ((EditText) hasViews.findViewById(R.id.et_top_title));
    iv_top_right = ((ImageButton) hasViews.findViewById(R.id.iv_top_right));
    et_seacrh_keyword = ((EditText) hasViews.findViewById(R.id.et_seacrh_keyword));
    iv_top_left = ((ImageButton) hasViews.findViewById(R.id.iv_top_left));
    btn_search_phone_memory = ((Button) hasViews.findViewById(R.id.btn_search_phone_memory));
    ll_sort = ((LinearLayout) hasViews.findViewById(R.id.ll_sort));
    tv_empty = ((TextView) hasViews.findViewById(R.id.tv_empty));
    iv_new = ((ImageView) hasViews.findViewById(R.id.iv_new));
    tv_new = ((TextView) hasViews.findViewById(R.id.tv_new));
    iv_default = ((ImageView) hasViews.findViewById(R.id.iv_default));
    tv_search_fliter = ((TextView) hasViews.findViewById(R.id.tv_search_fliter));
    ll_search_fliter = ((LinearLayout) hasViews.findViewById(R.id.ll_search_fliter));
    ll_general = ((LinearLayout) hasViews.findViewById(R.id.ll_general));
    tv_default = ((TextView) hasViews.findViewById(R.id.tv_default));
    ll_phone_filter = ((LinearLayout) hasViews.findViewById(R.id.ll_phone_filter));
    tv_price = ((TextView) hasViews.findViewById(R.id.tv_price));
    ll_price = ((LinearLayout) hasViews.findViewById(R.id.ll_price));
    ll_new = ((LinearLayout) hasViews.findViewById(R.id.ll_new));
    mXListView = ((XListView) hasViews.findViewById(R.id.mXListView));
    iv_price = ((ImageView) hasViews.findViewById(R.id.iv_price));
    btn_search_phone_color = ((Button) hasViews.findViewById(R.id.btn_search_phone_color));
    iv_search_fliter = ((ImageView) hasViews.findViewById(R.id.iv_search_fliter));
    if (ll_price!= null) {
      ll_price.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          ll_price();
        }
      }
      );
    }
    if (ll_general!= null) {
      ll_general.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          ll_general();
        }
      }
      );
    }
    if (ll_search_fliter!= null) {
      ll_search_fliter.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          ll_search_fliter();
        }
      }
      );
    }
    if (btn_search_phone_memory!= null) {
      btn_search_phone_memory.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          btn_search_phone_memory();
        }
      }
      );
    }
    if (ll_new!= null) {
      ll_new.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          ll_new();
        }
      }
      );
    }
    if (btn_search_phone_color!= null) {
      btn_search_phone_color.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          btn_search_phone_color();
        }
      }
      );
    }
    // This runs last, after every field and click listener is in place.
    onAfterView();
  }

  public static class IntentBuilder_
      extends ActivityIntentBuilder<IntentBuilder_>
  {

    private Fragment fragmentSupport_;

    public IntentBuilder_(Context context) {
      super(context, SearchResultActivity_.class);
    }

    /**
     * The fragment's activity is the context. Results are routed back through the fragment.
     */
    public IntentBuilder_(Fragment fragment) {
      super(fragment.getActivity(), SearchResultActivity_.class);
      fragmentSupport_ = fragment;
    }

    @Override
    public void startForResult(int requestCode) {
      // With a fragment, its startActivityForResult is used so the result reaches the fragment.
      if (fragmentSupport_!= null) {
        fragmentSupport_.startActivityForResult(intent, requestCode);
      } else {
        // A context that is not an Activity cannot receive a result, so it falls back to
        // startActivity and requestCode is dropped.
        if (context instanceof Activity) {
          Activity activity = ((Activity) context);
          ActivityCompat.startActivityForResult(activity, intent, requestCode, lastOptions);
        } else {
          context.startActivity(intent);
        }
      }
    }

  }

}
