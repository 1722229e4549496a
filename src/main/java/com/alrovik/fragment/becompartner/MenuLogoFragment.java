/*
 * One step of the partner form: two buttons open the system content picker, one for several menu
 * images and one for a single logo. Both buttons share one request code. A flag records which
 * button was used, and the flag is saved across recreation. onActivityResult turns the returned
 * URIs into files on MyApp.becomePartner and shows a summary. Next does not require either choice.
 */
package com.alrovik.fragment.becompartner;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.alrovik.MyApp;
import com.alrovik.R;
import com.alrovik.activity.TransportActivity;
import com.alrovik.common.FileUtil;
import com.alrovik.utils.Constants;
import com.alrovik.utils.ToastUtils;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Destination "menu&logo": picks menu images and a logo with the system picker into
 * BecomePartner.menu_images and logo (both optional), then the agreement step.
 */
public class MenuLogoFragment extends Fragment {
    private TextView tvMenuImages, tvLogo;
    /**
     * Both pickers return with the same request code, so only this flag tells onActivityResult
     * whether the result is the logo or the menu images.
     */
    private boolean pickingLogo;

    public static MenuLogoFragment getInstance() {
        return new MenuLogoFragment();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restored because the fragment can be recreated while the external picker is open;
        // otherwise a logo result could be stored as menu images.
        if (savedInstanceState != null) pickingLogo = savedInstanceState.getBoolean("pickingLogo");
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("pickingLogo", pickingLogo);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_menu_logo, container, false);
        tvMenuImages = view.findViewById(R.id.tvMenuImages);
        tvLogo = view.findViewById(R.id.tvLogo);
        view.findViewById(R.id.btnMenuImages).setOnClickListener(v -> pickImages(false));
        view.findViewById(R.id.btnLogo).setOnClickListener(v -> pickImages(true));
        view.findViewById(R.id.btnBack).setOnClickListener(v -> getActivity().onBackPressed());
        view.findViewById(R.id.btnNext).setOnClickListener(v -> startActivity(new Intent(getActivity(), TransportActivity.class)
                .putExtra("destination", "restaurant_agreement").putExtra("name", "Become a Partner")));
        return view;
    }

    /**
     * The logo picker allows one image, and the menu picker allows several.
     */
    private void pickImages(boolean logo) {
        pickingLogo = logo;
        startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*")
                .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, !logo), Constants.CODE_IMAGE_PICKER);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Other request codes, cancellation and an empty result are ignored, so earlier choices
        // stay as they were.
        if (requestCode != Constants.CODE_IMAGE_PICKER || resultCode != Activity.RESULT_OK || data == null) return;
        ArrayList<Uri> uris = new ArrayList<>();
        // A multi-selection comes back as ClipData; a single pick comes back only as getData.
        if (data.getClipData() != null) {
            for (int i = 0; i < data.getClipData().getItemCount(); i++) uris.add(data.getClipData().getItemAt(i).getUri());
        } else if (data.getData() != null) {
            uris.add(data.getData());
        }
        try {
            // Only the first URI is used for the logo, and nothing changes if no URI came back.
            if (pickingLogo && !uris.isEmpty()) {
                MyApp.becomePartner.logo = FileUtil.from(getActivity(), uris.get(0));
                tvLogo.setText(MyApp.becomePartner.logo.getName());
            } else if (!pickingLogo) {
                // Each menu pick replaces the previous list instead of adding to it; an empty
                // result clears it and shows "0 image(s) selected".
                MyApp.becomePartner.menu_images = new ArrayList<>();
                for (Uri uri : uris) MyApp.becomePartner.menu_images.add(FileUtil.from(getActivity(), uri));
                tvMenuImages.setText(uris.size() + " image(s) selected");
            }
        } catch (IOException e) {
            ToastUtils.makeToast(getActivity(), "Could not read the image");
        }
    }
}
