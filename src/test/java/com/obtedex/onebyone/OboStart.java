/*
 * Launches OboActivity through OboTestBase, optionally opening the file named by obo.path, then
 * renders the window to a PNG and prints the title, subtitle, list rows and any showing dialog.
 * Nothing is asserted; the output is for reading.
 */
package com.obtedex.onebyone;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start: runs the app in its host, Robolectric, as Android would, then shows what it shows.
 * Not a test (surefire's default run leaves it out); README names the command:
 * mvn test -Dtest=OboStart [-Dobo.path=/some/file.mp3] [-Dobo.png=target/obo-start.png]
 */
public class OboStart extends OboTestBase
{
    @Test
    public void start() throws Exception
    {
        String path = System.getProperty("obo.path", "");
        Intent intent = null;
        // An empty or absent obo.path leaves the intent null, which launch replaces with a
        // launcher MAIN intent.
        if (path.length() > 0) intent = new Intent(Intent.ACTION_VIEW, Uri.fromFile(new File(path)));
        launch(intent);

        View decor = activity.getWindow().getDecorView();
        // Each side is clamped to at least 1 because createBitmap rejects a zero width or height,
        // which a decor view with no layout size would report.
        Bitmap bmp = Bitmap.createBitmap(Math.max(decor.getWidth(), 1), Math.max(decor.getHeight(), 1), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bmp));
        File png = new File(System.getProperty("obo.png", "target/obo-start.png"));
        try (FileOutputStream out = new FileOutputStream(png)) {bmp.compress(Bitmap.CompressFormat.PNG, 100, out);}
        System.out.println("screenshot: " + png.getAbsolutePath());

        TextView title = (TextView) activity.findViewById(R.id.ab_title);
        TextView subtitle = (TextView) activity.findViewById(R.id.ab_subtitle);
        // When the layout has its own title view it is read; otherwise the action bar's title and
        // subtitle are used.
        if (title != null) System.out.println("title: " + title.getText() + "\nsubtitle: " + subtitle.getText());
        else System.out.println("title: " + activity.getActionBar().getTitle() + "\nsubtitle: " + activity.getActionBar().getSubtitle());
        // Reads the same global row list that rows() in the base class reads, printing its item,
        // sub1 and sub2 values.
        for (java.util.HashMap<String, Object> row : OboGlobals.arrListShow)
            System.out.println("row: " + row.get("item") + "  " + row.get("sub1") + "  " + row.get("sub2"));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The latest dialog may already be dismissed, so it is printed only while it is still
        // showing.
        if (dialog != null && dialog.isShowing())
            System.out.println("dialog: " + org.robolectric.Shadows.shadowOf(dialog).getMessage() + "  ["
                + dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText() + "] [" + dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText() + "]");
    }
}
