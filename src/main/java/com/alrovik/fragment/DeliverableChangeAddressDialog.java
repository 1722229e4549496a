/*
 * Full-screen dialog that places one or two address pages in a ViewPager. Every page shares one
 * listener, which stores the page's value in result and then dismisses. onDismiss then forwards
 * result to the caller, so every way of closing reports, and closing by back or an outside tap
 * reports null. The factory arguments decide which pages exist.
 */
package com.alrovik.fragment;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.google.gson.Gson;
import com.alrovik.R;
import com.alrovik.adapters.ViewpagerAdapter;
import com.alrovik.interfaces.DialogDismissListener;
import com.alrovik.models.Address;

/**
 * Address dialog. Checkout (resId): page 0 lists the deliverable addresses, page 1 adds one.
 * Address book (addOnly): only the add/edit form. The listener gets what the page returned (the
 * chosen or saved Address, or null) once the dialog has closed.
 */
public class DeliverableChangeAddressDialog extends DialogFragment {
    /**
     * This is static, so it points to the pager of the most recently created dialog view and
     * outlives that dialog.
     */
    public static ViewPager viewPager;
    private DialogDismissListener dialogDismissListener;
    /**
     * Stays null unless a page reported. When a page did report, it holds that page's value even
     * if the value is null.
     */
    private Object result;

    public static DeliverableChangeAddressDialog getInstance(boolean addOnly) {
        return getInstance(addOnly, null);
    }

    /**
     * A null address becomes the JSON "null", which decodes back to null in onViewCreated, so the
     * form opens empty.
     */
    public static DeliverableChangeAddressDialog getInstance(boolean addOnly, Address address) {
        DeliverableChangeAddressDialog dialog = new DeliverableChangeAddressDialog();
        Bundle bundle = new Bundle();
        bundle.putBoolean("addOnly", addOnly);
        bundle.putString("address", new Gson().toJson(address));
        dialog.setArguments(bundle);
        return dialog;
    }

    /**
     * No "addOnly" or "address" is stored, so getBoolean returns false and the saved list page is
     * shown. getString returns null, so the form gets no address.
     */
    public static DeliverableChangeAddressDialog getInstance(String resId) {
        DeliverableChangeAddressDialog dialog = new DeliverableChangeAddressDialog();
        Bundle bundle = new Bundle();
        bundle.putString("res_id", resId);
        dialog.setArguments(bundle);
        return dialog;
    }

    public void setDialogDismissListener(DialogDismissListener listener) {
        this.dialogDismissListener = listener;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_deliverable_address, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The value is stored before dismiss because onDismiss reads it.
        DialogDismissListener pageListener = o -> {
            result = o;
            dismiss();
        };
        // Only the visible page is resumed; the other page stays started.
        ViewpagerAdapter adapter = new ViewpagerAdapter(getChildFragmentManager(), FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        if (!getArguments().getBoolean("addOnly")) {
            DeliverableAddressesFragment addresses = DeliverableAddressesFragment.getInstance();
            addresses.setDialogDismissListener(pageListener);
            adapter.addFragment(addresses, "Saved addresses");
        }
        // In the addOnly path "res_id" was never stored, so the form receives null.
        NewAddressFragment newAddress = NewAddressFragment.getInstance(
                new Gson().fromJson(getArguments().getString("address"), Address.class), getArguments().getString("res_id"));
        newAddress.setDialogDismissListener(pageListener);
        adapter.addFragment(newAddress, "New address");
        viewPager = view.findViewById(R.id.viewPager);
        viewPager.setAdapter(adapter);
        TabLayout tabLayout = view.findViewById(R.id.tabLayout);
        tabLayout.setupWithViewPager(viewPager);
        // With one page, as in addOnly, the tab strip is hidden.
        tabLayout.setVisibility(adapter.getCount() > 1 ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onStart() {
        super.onStart();
        // A ViewPager cannot wrap its content, so the dialog takes the screen.
        getDialog().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
        // Runs for every dismissal, whether it came from a page, back, or an outside tap.
        if (dialogDismissListener != null) dialogDismissListener.onDialogDismiss(result);
    }
}
