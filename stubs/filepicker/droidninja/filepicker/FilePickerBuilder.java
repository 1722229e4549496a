// Stand-in for FilePicker (not served by any registry): hands on to the system's image picker
// (one image; the camera can't be had here) and returns the picked image to the fragment's
// onActivityResult as the ArrayList<Uri> extra "SELECTED_PHOTOS".
package droidninja.filepicker;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;

public class FilePickerBuilder {

    public static FilePickerBuilder getInstance() {
        return new FilePickerBuilder();
    }

    public FilePickerBuilder setMaxCount(int count) {
        return this;
    }

    public FilePickerBuilder enableImagePicker(boolean enable) {
        return this;
    }

    public FilePickerBuilder enableCameraSupport(boolean enable) {
        return this;
    }

    public void pickPhoto(Fragment fragment, int requestCode) {
        Bundle args = new Bundle();
        args.putInt("requestCode", requestCode);
        PickerFragment picker = new PickerFragment();
        picker.setArguments(args);
        fragment.getChildFragmentManager().beginTransaction().add(picker, null).commitNow();
    }

    /** Headless child fragment: starts the system picker and turns its result into the extra. */
    public static class PickerFragment extends Fragment {

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            if (savedInstanceState == null)
                startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"),
                        requireArguments().getInt("requestCode"));
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            Intent result = null;
            if (data != null && data.getData() != null) {
                ArrayList<android.net.Uri> photos = new ArrayList<>();
                photos.add(data.getData());
                result = new Intent().putParcelableArrayListExtra("SELECTED_PHOTOS", photos);
            }
            Fragment parent = requireParentFragment();
            getParentFragmentManager().beginTransaction().remove(this).commit();
            parent.onActivityResult(requestCode, resultCode, result);
        }
    }
}
