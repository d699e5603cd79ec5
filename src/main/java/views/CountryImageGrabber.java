/*
 * A thread that downloads a country's flag GIF from geonames and writes it to a given file, then
 * hands the file and a target ImageView to a delegate. The flag name is the country's two-letter
 * ISO code in lower case, so "GR" requests gr.gif. Call start() rather than run() so the network
 * work happens off the calling thread. The delegate is called on this background thread and is
 * called whether or not the download worked, so it must check the file and move any view work to
 * the UI thread itself.
 */
package views;

import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Locale;

import objects.Country;

public class CountryImageGrabber extends Thread {

    private CountryImageGrabberDelegate delegate;
    private File file;
    private Country country;
    private ImageView iv;

    public CountryImageGrabber(ImageView iv,File file, Country country, CountryImageGrabberDelegate delegate) {
        this.file = file;
        this.iv = iv;
        this.country = country;
        this.delegate = delegate;
    }

    /**
     * Buffers the whole response in memory and then writes it in one pass; the file is only
     * created or overwritten once the input stream has opened.
     */
    void downloadFile(){
        URL myFileUrl =null;
        try {
            // If this throws, myFileUrl stays null and the openConnection call below fails with a
            // NullPointerException that the outer catch absorbs.
            myFileUrl= new URL(String.format(Locale.US,"http://www.geonames.org/flags/x/%s.gif",country.getIso2().toLowerCase(Locale.US)));
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        try {
            HttpURLConnection conn= (HttpURLConnection)myFileUrl.openConnection();
            conn.setRequestProperty("User-Agent", "Android");
            conn.setDoInput(true);
            // Connecting and each read are each limited to 5000 ms.
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(5000);
            conn.connect();
            try {
                InputStream is = conn.getInputStream();
                if(null != is)
                {
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    int bRead;
                    // Reads up to 8 KB per pass into the shared content buffer until the stream
                    // reports -1 at its end.
                    while(-1 != (bRead = is.read(content)))
                    {
                        baos.write(content,0,bRead);
                    }
                    OutputStream outputStream = new FileOutputStream(file);
                    try {
                        baos.writeTo(outputStream);
                    } finally {
                        outputStream.close();
                    }
                    baos.close();
                }
                conn.disconnect();
            }
            catch (OutOfMemoryError e) {
                System.gc();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
            conn.disconnect();
        } catch (IOException ex) {
            ex.printStackTrace();
        } catch(Exception ex)
        {
            ex.printStackTrace();
        }
    }

    public void run(){
        downloadFile();
        // The file may be missing, or may hold content from an earlier run if this download
        // failed.
        delegate.grabbingFinished(file,iv);
    }

    /**
     * An 8 KB read buffer, one per grabber, reused by every read in downloadFile.
     */
    byte[] content = new byte[1024*8];


    public interface CountryImageGrabberDelegate{
        void grabbingFinished(File file,ImageView iv);
    }
}
