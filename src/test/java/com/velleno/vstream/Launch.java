package com.velleno.vstream;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.velleno.stub.server.StubServer;
import com.velleno.vstream.activity.StartPageActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The app's start (mvn -q test -Dtest=Launch): with the server stand-in up, Robolectric creates MyApplication and the
 * launcher activity, then each activity the app starts next; every screen's title and texts are printed and its picture
 * saved in target/screens/. Then the user logs in with the seeded account.
 */
@RunWith(AppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {

    private int screens;

    @Test
    public void start() throws Exception {
        Jobs.reset();
        System.out.println("Server stand-in up; a new install starts.");
        Activity activity = Robolectric.buildActivity(StartPageActivity.class).setup().get();
        show(activity);
        Jobs.idle(5000); // the welcome pictures, then the runtime permission request
        System.out.println("Asks for " + String.join(", ", shadowOf(activity).getLastRequestedPermission().requestedPermissions)
                + ": allowed");
        Jobs.allowPermissions(activity);
        Activity login = next(activity);
        System.out.println("The user logs in as " + StubServer.MAIL);
        Jobs.type(login, R.id.et_login, StubServer.MAIL);
        Jobs.type(login, R.id.et_password, StubServer.PASSWORD);
        login.findViewById(R.id.btn_login).performClick();
        Jobs.until(login::isFinishing);
        next(login);
    }

    /** Brings up the activity that the app started, lets it load and shows it. */
    private Activity next(Activity from) throws Exception {
        Intent intent = Jobs.next(from);
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        Jobs.idle(3000);
        show(activity);
        return activity;
    }

    private void show(Activity activity) throws Exception {
        View decor = activity.getWindow().getDecorView();
        TextView title = activity.findViewById(R.id.tv_page_title);
        String name = activity.getClass().getSimpleName();
        System.out.println("== Screen " + (++screens) + ": " + name + ", title: "
                + (title != null && title.isShown() ? title.getText() : activity.getTitle()));
        print(decor);
        File png = new File("target/screens", String.format("%02d-%s.png", screens, name));
        png.getParentFile().mkdirs();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("   saved " + png.getPath());
    }

    /** Prints the texts of the shown TextViews; fields in [ ], an empty one by its hint, a password as stars. */
    private static void print(View view) {
        if (view.isShown() && view instanceof TextView) {
            TextView tv = (TextView) view;
            String text = String.valueOf(tv.getText().length() > 0 ? tv.getText() : tv.getHint()).trim();
            if (tv.getTransformationMethod() instanceof PasswordTransformationMethod && tv.getText().length() > 0) {
                text = "*".repeat(text.length());
            }
            if (!text.isEmpty() && !text.equals("null")) {
                System.out.println("   " + (view instanceof EditText ? "[" + text + "]" : text).replace('\n', ' '));
            }
        }
        for (int i = 0; view.isShown() && view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            print(((ViewGroup) view).getChildAt(i));
        }
    }
}
