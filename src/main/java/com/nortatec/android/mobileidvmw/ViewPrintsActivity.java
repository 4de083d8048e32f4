/*
 * Shows the two fingerprint images of a Transaction received as the serializable extra
 * "Transaction". For each finger whose BMP path is non-empty and names an existing file, onCreate
 * sets the finger label and the decoded bitmap and attaches a tap handler. A tap reads the file
 * again with readFile and starts DisplayImageActivity with the finger name and the raw bytes.
 * Fingers without a file keep the layout's default label and image and get no handler.
 */
package com.nortatec.android.mobileidvmw;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

public class ViewPrintsActivity extends Activity {

    /**
     * Set once in onCreate and read by both click handlers at tap time.
     */
    Transaction m_oTransaction;

    private TextView m_txtFinger1;
    private ImageView m_imgFP1;

    private TextView m_txtFinger2;
    private ImageView m_imgFP2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_prints);
        getActionBar().setDisplayHomeAsUpEnabled(true);

        // The extra must be present; without it m_oTransaction is null and the first getter call
        // below throws.
        m_oTransaction = (Transaction) getIntent().getSerializableExtra("Transaction");
        m_txtFinger1 = findViewById(R.id.txtFinger1);
        m_imgFP1 = findViewById(R.id.imgFP1);

        m_txtFinger2 = findViewById(R.id.txtFinger2);
        m_imgFP2 = findViewById(R.id.imgFP2);

        if (!m_oTransaction.getFinger1FileNameBMP().isEmpty()) {
            File oFile = new File(m_oTransaction.getFinger1FileNameBMP());

            if (oFile.exists()) {
                m_txtFinger1.setText(m_oTransaction.getStringForFinger(m_oTransaction.getFinger1()));
                // decodeFile returns null for data it cannot decode, which leaves the image view
                // empty.
                Bitmap oBMP = BitmapFactory.decodeFile(oFile.getAbsolutePath());
                m_imgFP1.setImageBitmap(oBMP);

                // Set click listener for finger image
                m_imgFP1.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // Show image in an image view
                        try {
                            Intent oIntent = new Intent(ViewPrintsActivity.this, DisplayImageActivity.class);
                            oIntent.putExtra("Name", m_oTransaction.getStringForFinger(m_oTransaction.getFinger1()));
                            // The file is read again at tap time, so if it was removed after
                            // onCreate the IOException lands in the catch below and is shown as an
                            // alert.
                            oIntent.putExtra("Image", readFile(new File(m_oTransaction.getFinger1FileNameBMP())));
                            startActivity(oIntent);
                        } catch (Exception e) {
                            Alert.showInfo(ViewPrintsActivity.this, getResources().getString(R.string.app_name), "Error (Finger 1): %s", e.getMessage());
                        }
                    }

                });
            }
        }

        if (!m_oTransaction.getFinger2FileNameBMP().isEmpty()) {
            File oFile = new File(m_oTransaction.getFinger2FileNameBMP());

            if (oFile.exists()) {
                m_txtFinger2.setText(m_oTransaction.getStringForFinger(m_oTransaction.getFinger2()));
                Bitmap oBMP = BitmapFactory.decodeFile(oFile.getAbsolutePath());
                m_imgFP2.setImageBitmap(oBMP);

                // Set click listener for finger image
                m_imgFP2.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // Show image in an image view
                        try {
                            Intent oIntent = new Intent(ViewPrintsActivity.this, DisplayImageActivity.class);
                            oIntent.putExtra("Name", m_oTransaction.getStringForFinger(m_oTransaction.getFinger2()));
                            oIntent.putExtra("Image", readFile(new File(m_oTransaction.getFinger2FileNameBMP())));
                            startActivity(oIntent);
                        } catch (Exception e) {
                            Alert.showInfo(ViewPrintsActivity.this, getResources().getString(R.string.app_name), "Error (Finger 2): %s", e.getMessage());
                        }
                    }

                });
            }
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Up navigation goes to the parent activity declared for this one rather than
                // simply finishing.
                NavUtils.navigateUpFromSameTask(this);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    // Reads the whole file into a byte array
    private static byte[] readFile(File file) throws IOException {
        RandomAccessFile f = new RandomAccessFile(file, "r");
        try {
            long longlength = f.length();
            // The length is narrowed to int for the array size; if the cast changes the value the
            // file is 2 GB or larger and is rejected, for example 3,000,000,000 bytes casts to a
            // negative int.
            int length = (int) longlength;
            if (length != longlength)
                throw new IOException("File size >= 2 GB");
            byte[] data = new byte[length];
            f.readFully(data);
            return data;
        } finally {
            // Closing in finally releases the file handle even when readFully throws, such as an
            // EOFException if the file shrinks while being read.
            f.close();
        }
    }
}
