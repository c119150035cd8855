/*
 * Shows a list of images to choose from, each with its file path and a decoded bitmap, and returns
 * the chosen image's path and hash id to the caller through setResult. The caller passes
 * ContentImage records, a parallel list of hash ids and a target size. For each id found in
 * MainActivityEditWorkSpace.contentImagesHashMap, the stored bytes are decoded; otherwise the file
 * is decoded at the target size. The load button opens DialogFilePicker, and its callback
 * getFilePath appends a new row under a fresh UUID. When a row is selected, the shared static map
 * is rebuilt from the rows before the activity finishes.
 */
package net.evdario.hmi_modbus;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import com.developer.filepicker.model.DialogConfigs;
import net.evdario.hmi_modbus.SQL.DbBitmapUtility;
import net.evdario.hmi_modbus.drawable.MyBlinderDrawableSet;
import net.evdario.hmi_modbus.elements_settings.ContentImage;

public class ActivityListViewImages
        extends AppCompatActivity
        implements CallBackFilePicker {

    public static final String FILE_NAME_IMAGES_LOADED     = "file_name_images_loaded";
    public static final String HASH_ID_IMAGES_LOADED = "hash_id_images_loaded";
    public static final String IMAGE_DIMENSIONS         = "dimensions";
    public static final String INDEX_FILE_NAME_IMAGES_LOADED     = "index_file_name_images_loaded";
    public static final String LOAD_IMAGES_FROM_ARRAY_BYTES      = "load_images_from_array_bytes";

    /**
     * Map key for a row's hash id. It is not in nameItems, so the adapter never binds it to a
     * view.
     */
    private final String HASH_ID_STRING = "hash_id_string";

    ArrayList<Map<String, Object>> imagesListLoaded = new ArrayList<>();
    SimpleAdapter adapterImagesListLoaded;
    /**
     * Indexes into nameItems: FILE_PATH picks the key for the path string and FILE_BITMAP the key
     * for the Bitmap.
     */
    private final int FILE_PATH = 0;// index
    private final int FILE_BITMAP = 1;// index
    /**
     * Row map keys, in the same order as the view ids in onCreate, so the path is bound to the
     * file name view and the bitmap to the image view.
     */
    String[] nameItems = new String[]{"filePath", "fileBitmap"};
    /**
     * Target width (x) and height (y) for sampled decoding. onCreate replaces it with the
     * IMAGE_DIMENSIONS extra, and getFilePath later relies on that extra having been supplied.
     */
    Point pointWidthHeight  = new Point();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.list_images_loaded);

        int[] elementLayoutIndexArray = new int[]{R.id.textViewFileNameImage, R.id.textViewImageDisplay};

        pointWidthHeight    = getIntent().getParcelableExtra(
                ActivityListViewImages.IMAGE_DIMENSIONS);
        ArrayList contentImageList = getIntent().getParcelableArrayListExtra(
                ActivityListViewImages.FILE_NAME_IMAGES_LOADED);
        ArrayList imageHashIdList = getIntent().getStringArrayListExtra(
                ActivityListViewImages.HASH_ID_IMAGES_LOADED);

        // The two extras are paired by index, so the hash id list must be at least as long as the
        // content list.
        for (int i = 0; i < contentImageList.size(); i++) {
            ContentImage contentImage =
                    (ContentImage) contentImageList.get(i);

            Bitmap bitmap;

            ContentImage mContentImage =
                    MainActivityEditWorkSpace.contentImagesHashMap.get(imageHashIdList.get(i));

            // Bytes already held in the shared map take priority over reading the file from disk
            // again.
            if (mContentImage != null) {
                bitmap = DbBitmapUtility.getImage(mContentImage.getContent());
            } else {
                bitmap = ViewCreator.decodeSampledBitmapFromPath(contentImage.getFileName(),
                        pointWidthHeight.x, pointWidthHeight.y);
            }

            // A null bitmap, from an undecodable file or byte array, is dropped by
            // addStringToDrawablesList, so list positions can fall out of step with the incoming
            // indices.
            addStringToDrawablesList(contentImage.getFileName(), bitmap, (String) imageHashIdList.get(i));
        }

        adapterImagesListLoaded = new SimpleAdapter(
                ActivityListViewImages.this.getApplicationContext(),
                imagesListLoaded,
                R.layout.item_for_images_list,
                nameItems,
                elementLayoutIndexArray);

        // Row values are bound through MyBlinderDrawableSet rather than through SimpleAdapter's
        // default binding.
        adapterImagesListLoaded.setViewBinder(new MyBlinderDrawableSet(getApplicationContext()));

        final ListView listView = findViewById(R.id.listViewImagesLoaded);
        listView.setAdapter(adapterImagesListLoaded);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View itemClicked, int position, long id) {
                Intent intent = new Intent();

                // The shared map is emptied on every selection; when isLoadContentImages returns
                // false, it stays empty after this handler.
                MainActivityEditWorkSpace.contentImagesHashMap.clear();

                if (MainActivityEditWorkSpace.isLoadContentImages(getApplicationContext())) {
                    // Each row's bitmap is encoded to bytes and stored under its hash id,
                    // including rows added from file in this session, so the caller can look up
                    // the chosen image by the returned hash id.
                    for (Map<String, Object> map : imagesListLoaded) {
                        Bitmap bitmap = (Bitmap) map.get(nameItems[FILE_BITMAP]);

                        if (bitmap != null) {
                            byte[] array = DbBitmapUtility.getBytes(bitmap);

                            MainActivityEditWorkSpace.contentImagesHashMap.put((String) map.get(HASH_ID_STRING),
                                    new ContentImage(array, (String) map.get(nameItems[FILE_PATH])));
                        }
                    }
                }

                // position indexes imagesListLoaded directly, which holds because the adapter is
                // backed by that same list.
                intent.putExtra(FILE_NAME_IMAGES_LOADED,
                        (String) imagesListLoaded.get(position).get(nameItems[FILE_PATH]));

                intent.putExtra(HASH_ID_IMAGES_LOADED,
                        (String) imagesListLoaded.get(position).get(HASH_ID_STRING));

                setResult(RESULT_OK, intent);

                finish();
            }
        });

        View cancelButton = findViewById(R.id.buttonCancelActivityDrawableChoiceLoaded);

        cancelButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Finishing without setResult leaves the caller with the default canceled result.
                finish();
            }
        });

        View loadFromFileButton = findViewById(R.id.buttonLoadImageFromFile);

        loadFromFileButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SharedPreferences sharedPreferences =
                        PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                // The picker starts in the directory saved by the last pick, a key
                // DialogAddNewDrawableImage also writes, and otherwise in the projects path.
                String imagePath = sharedPreferences.getString("path_to_image_file",
                        LoadWorkSpaceSQL.getProjectsPath());
                DialogFilePicker dilogFilePicker = new DialogFilePicker(ActivityListViewImages.this, ActivityListViewImages.this);
                dilogFilePicker.createDialogFilePicker(imagePath, DialogConfigs.FILE_SELECT);
            }
        });
    }

    @Override
    public void getFilePath(String pathToFile) {
        File file = new File(pathToFile);
        SharedPreferences sharedPreferences =
                PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        SharedPreferences.Editor sharedPreferencesEditor = sharedPreferences.edit();
        // The parent directory is saved so the next picker opens where this file was found.
        sharedPreferencesEditor.putString("path_to_image_file", file.getParent());
        sharedPreferencesEditor.apply();

        Bitmap bitmap = ViewCreator.decodeSampledBitmapFromPath(file.getAbsolutePath(),
                pointWidthHeight.x, pointWidthHeight.y);

        // A file picked here has no stored entry, so it gets a random UUID as its hash id, which
        // the selection handler later uses as its key in the shared map.
        String hash = UUID.randomUUID().toString();

        addStringToDrawablesList(file.getAbsolutePath(), bitmap, hash);

        // Needed so the ListView shows the appended row; if decoding failed, nothing was added and
        // the refresh changes nothing.
        adapterImagesListLoaded.notifyDataSetChanged();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Permission results go to DialogFilePicker, which only shows a toast; the user then
        // presses the load button again.
        DialogFilePicker.onRequestPermissionsResult(this, requestCode, permissions, grantResults);
    }

    /**
     * Appends one row keyed by nameItems plus HASH_ID_STRING. A null bitmap adds nothing, so every
     * row holds a non-null Bitmap.
     */
    private void addStringToDrawablesList(String pathToFileName, Bitmap drawable, String hash) {

        if (drawable != null) {
            HashMap<String, Object> elementContent = new HashMap<>();

            elementContent.put(nameItems[FILE_PATH], pathToFileName);
            elementContent.put(nameItems[FILE_BITMAP], drawable);
            elementContent.put(HASH_ID_STRING, hash);

            imagesListLoaded.add(elementContent);
        }
    }
}
