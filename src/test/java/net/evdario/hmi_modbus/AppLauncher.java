package net.evdario.hmi_modbus;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

/**
 * The app's start in its host, Robolectric (README: `mvn -q test -Dtest=AppLauncher`). It builds
 * the real StartActivity, runs its lifecycle, prints the controls the screen shows and saves a
 * picture of the window as target/start-screen.png. With -Dproject=FILE it then taps Import
 * project, answers the document picker with that file, runs the workspace it opens for
 * -Dseconds=N (5 by default), prints its controls and log and saves target/workspace.png.
 * With -Ddevice=HOST:PORT the host has a USB serial device and Bluetooth (see attachDevices).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = AppLauncher.ShadowDeviceSocket.class)
public class AppLauncher {

    @Test
    public void start() throws Exception {
        attachDevices();
        Activity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        System.out.println("== " + start.getTitle());
        printControls(start.getWindow().getDecorView());
        savePicture(start, "start-screen.png");

        String project = System.getProperty("project");
        if (project == null) return;
        File file = new File(project).getAbsoluteFile();
        Robolectric.buildContentProvider(PickedDocuments.class).create("picked.documents");
        start.findViewById(R.id.buttonImportProject).performClick();
        shadowOf(start).receiveResult(shadowOf(start).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://picked.documents" + file.getPath())));
        Intent opened = shadowOf(start).getNextStartedActivity();
        if (opened == null) {
            System.out.println("The project was not opened.");
            return;
        }
        Activity workspace = Robolectric.buildActivity(MainActivityEditWorkSpace.class, opened).setup().get();
        long end = System.currentTimeMillis() + 1000L * Integer.getInteger("seconds", 5);
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
        System.out.println("== " + project);
        printControls(workspace.getWindow().getDecorView());
        ListAdapter log = ((ListView) workspace.findViewById(R.id.listViewLog)).getAdapter();
        for (int i = 0; log != null && i < Math.min(log.getCount(), 16); i++) System.out.println("log: " + log.getItem(i));
        savePicture(workspace, "workspace.png");
    }

    /**
     * The host's devices, when the setting -Ddevice=HOST:PORT (the stand-in PLC's RTU over TCP
     * port) is given: one USB device attached with permission granted, whose serial line the
     * usb-serial stand-in carries to that address, and the Bluetooth adapter on, whose sockets
     * ShadowDeviceSocket connects there.
     */
    static void attachDevices() {
        if (System.getProperty("device") == null) return;
        UsbDevice device = Shadow.newInstanceOf(UsbDevice.class);
        ReflectionHelpers.setField(device, "mName", "/dev/bus/usb/001/002");
        UsbManager usbManager = (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
        shadowOf(usbManager).addOrUpdateUsbDevice(device, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    }

    /**
     * A Bluetooth socket of the host: connect() joins it to the address that -Ddevice names; its
     * streams are those of that connection, and closing them closes it.
     */
    @Implements(BluetoothSocket.class)
    public static class ShadowDeviceSocket {
        private Socket socket;

        @Implementation
        protected void connect() throws IOException {
            String address = System.getProperty("device");
            int colon = address.lastIndexOf(':');
            // made first, so that after a failed connect its streams throw IOException
            socket = new Socket();
            socket.connect(new InetSocketAddress(address.substring(0, colon), Integer.parseInt(address.substring(colon + 1))));
        }

        @Implementation
        protected InputStream getInputStream() throws IOException {
            return socket.getInputStream();
        }

        @Implementation
        protected OutputStream getOutputStream() throws IOException {
            return socket.getOutputStream();
        }
    }

    static void printControls(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) printControls(((ViewGroup) view).getChildAt(i));
        }
    }

    static void savePicture(Activity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target", name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture: " + file.getAbsolutePath());
    }

    /** The system's document picker as the app sees it: the picked file's name and content. */
    public static class PickedDocuments extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            File file = new File(uri.getPath());
            MatrixCursor cursor = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
            cursor.addRow(new Object[]{file.getName(), file.length()});
            return cursor;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
            return ParcelFileDescriptor.open(new File(uri.getPath()), ParcelFileDescriptor.MODE_READ_ONLY);
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
