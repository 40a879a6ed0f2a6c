package com.welretra.taojibijiashenqi.activity.myinfo;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welretra.taojibijiashenqi.MyApplication_;
import com.welretra.taojibijiashenqi.R;

import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

/**
 * Subclass of MyInfoFragment. Once the fragment's view exists, it binds the view fields and click
 * handlers, then calls onAfterViews.
 */
@SuppressLint("HandlerLeak")
public final class MyInfoFragment_
    extends MyInfoFragment
    implements HasViews, OnViewChangedListener
{

    private View contentView_;
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // This fragment's own notifier is made current only while init_ runs, so registration in
        // init_ attaches to it. The previous notifier is restored afterwards, so outer code sees
        // no change.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        // init_ runs before super.onCreate, so application is already set when the parent's
        // onCreate executes.
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public View findViewById(int id) {
        // Before onCreateView and after onDestroyView there is no view, so every lookup returns
        // null.
        if (contentView_ == null) {
            return null;
        }
        return contentView_.findViewById(id);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A view returned by the parent takes precedence. fragment_myinfo is inflated only when
        // the parent returns null, with attachToRoot false because the fragment manager attaches
        // it.
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView_ == null) {
            contentView_ = inflater.inflate(R.layout.fragment_myinfo, container, false);
        }
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        // Cleared before super.onDestroyView, so lookups made after this point return null instead
        // of reaching a discarded hierarchy.
        contentView_ = null;
        super.onDestroyView();
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        application = MyApplication_.getInstance();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Notifies only after super.onViewCreated, so the parent's setup finishes before fields
        // are bound.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static MyInfoFragment_.FragmentBuilder_ builder() {
        return new MyInfoFragment_.FragmentBuilder_();
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // A lookup yields null if the layout lacks the id, which is why each listener below is
        // guarded. A view of another type makes the cast throw ClassCastException.
        et_seacrh_keyword = ((EditText) hasViews.findViewById(R.id.et_seacrh_keyword));
        tv_top_title = ((TextView) hasViews.findViewById(R.id.tv_top_title));
        tv_right_title = ((TextView) hasViews.findViewById(R.id.tv_right_title));
        iv_top_right = ((ImageButton) hasViews.findViewById(R.id.iv_top_right));
        tv_search_type = ((TextView) hasViews.findViewById(R.id.tv_search_type));
        et_top_title = ((EditText) hasViews.findViewById(R.id.et_top_title));
        iv_top_left = ((ImageButton) hasViews.findViewById(R.id.iv_top_left));
        ll_search = ((LinearLayout) hasViews.findViewById(R.id.ll_search));
        waitShipments = ((Button) hasViews.findViewById(R.id.waitShipments));
        uheader = ((ImageView) hasViews.findViewById(R.id.uheader));
        alreadyShipments = ((Button) hasViews.findViewById(R.id.alreadyShipments));
        waitPay = ((Button) hasViews.findViewById(R.id.waitPay));
        ll_sign = ((LinearLayout) hasViews.findViewById(R.id.ll_sign));
        uname = ((TextView) hasViews.findViewById(R.id.uname));
        refund = ((Button) hasViews.findViewById(R.id.refund));
        uinfo = ((TextView) hasViews.findViewById(R.id.uinfo));
        alreadyComplete = ((Button) hasViews.findViewById(R.id.alreadyComplete));
        if (ll_sign!= null) {
            ll_sign.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    MyInfoFragment_.this.onSignin();
                }

            }
            );
        }
        {
            // This id has no field; the view is fetched only to attach its click handler.
            View view = hasViews.findViewById(R.id.arrow_myinfo_mybuy);
            if (view!= null) {
                view.setOnClickListener(new View.OnClickListener() {


                    @Override
                    public void onClick(View view) {
                        MyInfoFragment_.this.arrow_myinfo_mybuy();
                    }

                });
            }
        }
        if (waitPay!= null) {
            waitPay.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    MyInfoFragment_.this.onWaitPay();
                }

            }
            );
        }
        if (alreadyShipments!= null) {
            alreadyShipments.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    MyInfoFragment_.this.onAlreadyShipments();
                }

            }
            );
        }
        if (refund!= null) {
            refund.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    MyInfoFragment_.this.onRefund();
                }

            }
            );
        }
        if (waitShipments!= null) {
            waitShipments.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    MyInfoFragment_.this.onWaitShipments();
                }

            }
            );
        }
        {
            View view = hasViews.findViewById(R.id.arrow_myinfo_settings_title);
            if (view!= null) {
                view.setOnClickListener(new View.OnClickListener() {


                    @Override
                    public void onClick(View view) {
                        MyInfoFragment_.this.arrow_myinfo_settings_title();
                    }

                });
            }
        }
        if (alreadyComplete!= null) {
            alreadyComplete.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    MyInfoFragment_.this.onAlreadyComplete();
                }

            }
            );
        }
        if (uheader!= null) {
            uheader.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    MyInfoFragment_.this.onChangeHeader();
                }

            }
            );
        }
        {
            View view = hasViews.findViewById(R.id.arrow_myinfo_receiving_address);
            if (view!= null) {
                view.setOnClickListener(new View.OnClickListener() {


                    @Override
                    public void onClick(View view) {
                        MyInfoFragment_.this.arrow_myinfo_receiving_address();
                    }

                });
            }
        }
        // Called last, so every field and listener is already bound when onAfterViews runs.
        onAfterViews();
    }

    /**
     * build() always returns a MyInfoFragment_, so the binding above applies to built instances.
     */
    public static class FragmentBuilder_
        extends FragmentBuilder<MyInfoFragment_.FragmentBuilder_, MyInfoFragment>
    {


        @Override
        public MyInfoFragment build() {
            MyInfoFragment_ fragment_ = new MyInfoFragment_();
            // Arguments are set before the fragment is returned, which must happen before it is
            // attached.
            fragment_.setArguments(args);
            return fragment_;
        }

    }

}
