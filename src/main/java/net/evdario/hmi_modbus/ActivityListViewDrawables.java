/*
 * Lets the user pick a pair of off/on images for a toggle element from two tabs: built-in images
 * listed from the drawables_toggle assets, and images loaded from files. onCreate builds both
 * lists, each shown through a SimpleAdapter whose rows hold the off and on bitmaps. The loaded
 * list starts from the pairs passed in the launching intent and grows when
 * DialogAddNewDrawableImage returns new file paths. Picking a built-in row returns its asset file
 * name. Picking a loaded row returns both file names and the row position, and, when content goes
 * into the project, the hash ids whose bytes were just stored in
 * MainActivityEditWorkSpace.contentImagesHashMap.
 */
package net.evdario.hmi_modbus;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import androidx.appcompat.app.AppCompatActivity;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.evdario.hmi_modbus.SQL.DbBitmapUtility;
import net.evdario.hmi_modbus.drawable.MyBlinderDrawableSet;
import net.evdario.hmi_modbus.elements_settings.ContentImage;
import net.evdario.hmi_modbus.elements_settings.LayoutElement;

public class ActivityListViewDrawables extends AppCompatActivity {
    /**
     * Asset names of drawables_toggle, in the order the asset listing gives. If listing fails it
     * stays empty, so the built-in list has no rows and every built-in click is ignored.
     */
    String [] fileNameDrawables = new String[]{};
    /**
     * Map keys for the hash ids of a loaded row's off and on images; they are not in nameItems, so
     * the adapter never binds them to views.
     */
    private final String HASH_ID_STRING = "hash_id_string";
    private final String HASH_ID_STRING_ON_STATE = "hash_id_string_on_state";
    /**
     * Request code for DialogAddNewDrawableImage, matched in onActivityResult.
     */
    final int RESULT_DRAWABLE_ADD_FROM_FILE = 1;
    static final public String IMAGE_DIMENSIONS = "dimensions";
    static final public String LOAD_CONTENT_IN_PROJECT = "loadContentInProject";
    /**
     * Adapter and backing rows of the loaded-images tab. Rows are appended by
     * addStringToDrawablesList, and after onCreate the adapter must be told of each change.
     */
    SimpleAdapter adapterDrawablesListLoaded;
    ArrayList<Map<String, Object>> drawablesListLoaded = new ArrayList<>();
    /**
     * These keys also serve as the adapter's from-columns, paired index by index with the view ids
     * in the to array.
     */
    String [] nameItems = new String[]{"drawableOff", "drawableOn"}; // название для drawableOff и drawableOn для picture
    /**
     * Read from the intent; when true, choosing a loaded row copies its bitmaps into the global
     * content hash.
     */
    boolean loadContentInProject;
    // размеры для масштабирования изображений:
    Point pointWidthHeight = new Point();

    // индексы в nameItems для изображений выкл и вкл:
    private final int DRAWABLE_OFF = 0;
    private final int DRAWABLE_ON = 1;
    public static final String FILE_NAME_DRAWABLE_OFF = "file_name_drawable_off";

    /**
     * Intent extra and row-map keys shared with the launching activity: the file names of a loaded
     * row, the ContentImage list in and out, the chosen position, and the hash ids.
     */
    static final public String FILE_NAME_DRAWABLES_LOADED_LIST_OFF = "file_name_drawables_loaded_list_OFF";
    static final public String FILE_NAME_DRAWABLES_LOADED_LIST_ON = "file_name_drawables_loaded_list_ON";
    static final public String FILE_NAME_IMAGES_LOADED = "file_name_images_loaded";
    static final public String INDEX_FILE_NAME_IMAGES_LOADED = "index_file_name_images_loaded";
    static final public String HASH_ID_IMAGES_LOADED = "hash_id_images_loaded";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.frame_layout); //окно содержит только фрейм
        SlidingTabsElementsFragment slidingTabsFragment = new SlidingTabsElementsFragment();
        FragmentManager fragmentManager = getFragmentManager();
        FragmentTransaction ft = fragmentManager.beginTransaction();
        ft.setCustomAnimations(R.animator.fade_in, R.animator.fade_out);
        ft.replace(R.id.drawable_list_content, slidingTabsFragment);
        ft.commit(); //выполняем изменения
        // commit only schedules the transaction; running it now attaches the tabs fragment before
        // its layouts are handed to it below.
        fragmentManager.executePendingTransactions();//запускаем транзакции нашего фрагмента

        LayoutInflater inflater = getLayoutInflater();
        LinearLayout drawablePanelOnOff = (LinearLayout)
                inflater.inflate(R.layout.list_drawables_for_toggle_button, findViewById(R.id.drawable_list_content), false);
        View drawablePanelOnOffLoadedFromFile =
                inflater.inflate(R.layout.list_drawables_for_toggle_button_loaded, findViewById(R.id.drawable_list_content), false);
        //вставляем layouts во вкладки кнопок drawable:
        ArrayList<LayoutElement> layoutElements = new ArrayList<>();
        layoutElements.add(new LayoutElement(drawablePanelOnOff, getString(R.string.internal_images)));
        layoutElements.add(new LayoutElement(drawablePanelOnOffLoadedFromFile, getString(R.string.loaded_images)));
        slidingTabsFragment.setLayout(layoutElements);

        drawablePanelOnOff.findViewById(R.id.buttonCancelActivityDrawableChoice)
                .setOnClickListener(v -> finish());
        //Составляем специальный массив для ListItem, который будет отвечать за отображение pic и файла
        int [] to = new int[] {R.id.viewDrawableOff, R.id.viewDrawableOn};
        // создаем имена файлов, используемых для заполнения ListView:
        // получаем Assets:
        try {
            // Names come back without the folder, so the prefix is added below before each asset
            // is read.
            fileNameDrawables = getAssets().list("drawables_toggle");
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Перебираем Assets и добавляем их в drawablesList
        ArrayList<Map<String, Object>> drawablesList = new ArrayList<>();
        for(String fn:fileNameDrawables){
            Map<String, Object> item = new HashMap<>();
            String fullPathFileName = "drawables_toggle/" + fn;
            String last5 = fn.substring(fn.length()-5);
            // Only off-state files (names ending in 0.png) start a row; the matching on-state
            // asset name is derived from the off path, so each row holds one off/on pair.
            if (!last5.equals("0.png")) //если это не файл выключения, то пропускаем
                continue;
            item.put(nameItems[DRAWABLE_OFF],
                    ViewCreator.getDrawableFromAsset(getApplicationContext(),
                        fullPathFileName));

            item.put(nameItems[DRAWABLE_ON],
                    ViewCreator.getDrawableFromAsset(getApplicationContext(),
                    ViewCreator.getFileNameOnState(fullPathFileName)));
            drawablesList.add(item);
        }
        // ArrayList готов, теперь идет SimpleAdapter
        SimpleAdapter adapterDrawablesList = new SimpleAdapter (getApplicationContext(), drawablesList,
                R.layout.item_for_drawables_list, //разметка
                nameItems, //с данными нужно работать
                to //куда их нужно поместить
                );
        adapterDrawablesList.setViewBinder(new MyBlinderDrawableSet(getApplicationContext()));
        ListView listViewDrawables = drawablePanelOnOff.findViewById(R.id.listViewDrawablesOnOf);
        listViewDrawables.setAdapter(adapterDrawablesList);
        listViewDrawables.setOnItemClickListener((parent, view, position, id) -> {
            // Row p is mapped back to asset index 2*p, e.g. row 3 to index 6, which relies on off
            // and on files alternating in the listing. A click whose index falls past the end is
            // ignored. Only the bare asset name, without the folder prefix, is returned.
            if(DRAWABLE_OFF + 2*position < fileNameDrawables.length) {
                String fn = fileNameDrawables[DRAWABLE_OFF + 2 * position];
                Intent intent = new Intent();
                intent.putExtra(FILE_NAME_DRAWABLE_OFF, fn);
                setResult(RESULT_OK, intent);
                finish();
            }
        });

        drawablePanelOnOffLoadedFromFile
                .findViewById(R.id.buttonCancelActivityDrawableChoiceLoaded)
                .setOnClickListener(v -> finish());

        drawablePanelOnOffLoadedFromFile
                .findViewById(R.id.buttonLoadImageFromFile)
                .setOnClickListener(v -> {
                    // The result arrives in onActivityResult, which appends the new pair to the
                    // loaded list.
                    Intent intent = new Intent(getApplicationContext(), DialogAddNewDrawableImage.class);
                    startActivityForResult(intent, RESULT_DRAWABLE_ADD_FROM_FILE);
                });

        // Target width and height for decoding file images, used here and in onActivityResult.
        pointWidthHeight = getIntent().getParcelableExtra(IMAGE_DIMENSIONS);
        loadContentInProject = getIntent().getBooleanExtra(LOAD_CONTENT_IN_PROJECT, false);

        // Two parallel lists: image i and hash id i describe the same image, with off and on
        // alternating.
        ArrayList<ContentImage> contentImageArrayList = getIntent().getParcelableArrayListExtra(FILE_NAME_IMAGES_LOADED);
        ArrayList<String> hashIdsLoaded = getIntent().getStringArrayListExtra(HASH_ID_IMAGES_LOADED);
        // Steps over pairs (i, i+1). With 5 entries, i takes 0 and 2 and the last entry is left
        // out; an empty list gives no pass.
        for (int i = 0; i < contentImageArrayList.size() - 1; i+=2) { // заполняем список загруженных изображений парами (выкл, вкл):
            ContentImage drawableContentImageOff = contentImageArrayList.get(i);
            ContentImage drawableContentImageOn = contentImageArrayList.get(i + 1);
            Bitmap imageContentOff = null;
            Bitmap imageContentOn = null;
            String hashIdOff = hashIdsLoaded.get(i);
            String hashIdOn = hashIdsLoaded.get(i+1);
            // When content images are loaded, bitmaps come from the stored bytes in the global
            // hash, looked up by id. Otherwise they are decoded from the file paths, scaled to the
            // requested size.
            if (MainActivityEditWorkSpace.isLoadContentImages(getApplicationContext())) { //берем из глобального хеша картинки для ON и OFF
                ContentImage localContentImageOff = MainActivityEditWorkSpace.contentImagesHashMap.get(hashIdOff);
                ContentImage localContentImageOn = MainActivityEditWorkSpace.contentImagesHashMap.get(hashIdOn);
                // Both must be present. If either is missing, the row keeps two null bitmaps,
                // which later stops it from being copied into the hash on click.
                if (localContentImageOff != null && localContentImageOn != null) {
                    imageContentOff = DbBitmapUtility.getImage(localContentImageOff.getContent());
                    imageContentOn = DbBitmapUtility.getImage(localContentImageOn.getContent());
                } else{ /*для данного элемента drawable нет в глобальном хеше (contentImagesHashMap),
                     поэтому оба bitmap остаются =null*/}
            } else {
                imageContentOff = ViewCreator.decodeSampledBitmapFromPath
                        (drawableContentImageOff.getFileName(), pointWidthHeight.x, pointWidthHeight.y);
                imageContentOn = ViewCreator.decodeSampledBitmapFromPath
                        (drawableContentImageOn.getFileName(), pointWidthHeight.x, pointWidthHeight.y);
            }
            addStringToDrawablesList
                    (drawableContentImageOff.getFileName(),
                    drawableContentImageOn.getFileName(),
                    imageContentOff,
                    imageContentOn,
                    hashIdsLoaded.get(i),
                    hashIdsLoaded.get(i+1));
        }
        //осталось добавить адаптер для трансформации ArrayList в ListView
        adapterDrawablesListLoaded = new SimpleAdapter(
                getApplicationContext(), drawablesListLoaded, R.layout.item_for_drawables_list, nameItems, to);
        adapterDrawablesListLoaded.setViewBinder(new MyBlinderDrawableSet(getApplicationContext()));
        ListView listViewDrawablesFromFile = drawablePanelOnOffLoadedFromFile.findViewById(R.id.listViewDrawablesOnOfLoaded);
        listViewDrawablesFromFile.setAdapter(adapterDrawablesListLoaded);
        // Result for a loaded row: both file names wrapped as ContentImage with empty bytes, the
        // row position, and a hash id list.
        listViewDrawablesFromFile.setOnItemClickListener((parent, view, position, id) -> {
            Intent intent = new Intent();
            Map<String, Object> map;
            ArrayList<ContentImage> resultImages = new ArrayList<>();
            ArrayList<String> resultHashIds = new ArrayList<>();
            map = drawablesListLoaded.get(position);
            ContentImage contentImageOff = new ContentImage(new byte[]{}, (String)
                    map.get(FILE_NAME_DRAWABLES_LOADED_LIST_OFF));
            ContentImage contentImageOn = new ContentImage(new byte[]{}, (String)
                    map.get(FILE_NAME_DRAWABLES_LOADED_LIST_ON));
            Bitmap bitmapOff = (Bitmap)(map.get(nameItems[DRAWABLE_OFF]));
            Bitmap bitmapOn = (Bitmap)(map.get(nameItems[DRAWABLE_ON]));
            // Теперь если мы загружаем не по ссылке, а картинку в проект как content,
            // тогда мы подкладываем изначальные bitmap'ы для off и on в контент глобального хеша
            if(loadContentInProject && bitmapOff != null && bitmapOn != null) {
                byte[] bitmapBytesOff = DbBitmapUtility.getBytes(bitmapOff);
                ContentImage contentWithBytesOff = new ContentImage(bitmapBytesOff, (String) map.get(FILE_NAME_DRAWABLES_LOADED_LIST_OFF));
                MainActivityEditWorkSpace.contentImagesHashMap.put((String) (map.get(HASH_ID_STRING)), contentWithBytesOff);
                // выше мы заменяем пустой контент по хешу, теперь остается добаить id хеша в вывод:
                resultHashIds.add((String) (map.get(HASH_ID_STRING)));
                byte[] bitmapBytesOn = DbBitmapUtility.getBytes(bitmapOn);
                ContentImage contentWithBytesOn = new ContentImage(bitmapBytesOn, (String) map.get(FILE_NAME_DRAWABLES_LOADED_LIST_ON));
                MainActivityEditWorkSpace.contentImagesHashMap.put((String) (map.get(HASH_ID_STRING_ON_STATE)), contentWithBytesOn);
                //снова добавляем id (теперь для контента вкл):
                resultHashIds.add( (String) (map.get(HASH_ID_STRING_ON_STATE)));
            }
            // если мы не загружаем картинку в бд, то надо просто заполнить пути к картинкам в выходной массив,
            // а список ID оставить пустым
            resultImages.add(contentImageOff);
            resultImages.add(contentImageOn);
            // The returned ContentImage list always holds exactly two entries, off then on.
            intent.putExtra(FILE_NAME_IMAGES_LOADED, resultImages);
            intent.putExtra(INDEX_FILE_NAME_IMAGES_LOADED, position);
            intent.putExtra(HASH_ID_IMAGES_LOADED, resultHashIds);
            setResult(RESULT_OK, intent);
            finish();
        });
    }

    /**
     * Appends one row map: the two bitmaps under the adapter's keys for display, plus the file
     * names and hash ids that the click handler reads back. It does not notify the adapter.
     */
    private void addStringToDrawablesList(
            String fileNameOff, String fileNameOn, Bitmap bitmapOff, Bitmap bitmapOn, String idHashOff, String idHashOn){
        Map<String, Object> map = new HashMap<>();
        map.put(nameItems[DRAWABLE_OFF], bitmapOff);
        map.put(nameItems[DRAWABLE_ON], bitmapOn);
        map.put(FILE_NAME_DRAWABLES_LOADED_LIST_OFF, fileNameOff);
        map.put(FILE_NAME_DRAWABLES_LOADED_LIST_ON, fileNameOn);
        map.put(HASH_ID_STRING, idHashOff);
        map.put(HASH_ID_STRING_ON_STATE, idHashOn);
        drawablesListLoaded.add(map);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Ignores other request codes and a cancelled dialog, so data is only read after
        // RESULT_OK.
        if(requestCode == RESULT_DRAWABLE_ADD_FROM_FILE && resultCode == RESULT_OK) {
            // берем файлы off on и всовываем в drawable listViewLoaded:
            String fileNameOff = data.getStringExtra("path_to_image_file");
            String fileNameOn = data.getStringExtra("path_to_image_file_on_state");
            // Fresh random ids for the new pair; on click they become the keys its bytes are
            // stored under.
            String newIdStringOff = UUID.randomUUID().toString();
            String newIdStringOn = UUID.randomUUID().toString();
            addStringToDrawablesList(
                    fileNameOff,
                    fileNameOn,
                    ViewCreator.decodeSampledBitmapFromPath(fileNameOff, pointWidthHeight.x, pointWidthHeight.y),
                    ViewCreator.decodeSampledBitmapFromPath(fileNameOn, pointWidthHeight.x, pointWidthHeight.y),
                    newIdStringOff,
                    newIdStringOn);
            // Needed because rows are appended after the adapter was set, so the list would
            // otherwise not show the new pair.
            adapterDrawablesListLoaded.notifyDataSetChanged();
        }
    }
}
