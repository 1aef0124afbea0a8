/*
 * Lets the signed-in user edit age, height and price and manage a grid of photos, all kept on the
 * server. Each action builds a parameter map with Comment.token and runs an AccessNetwork or
 * upload Runnable on a new thread. That thread posts the reply string to updateListHandler with a
 * tag: 291 for the profile load, 292 to 294 for field saves, 295 for delete and 296 for upload.
 * The handler parses the reply on the main thread and refreshes the views. photolist is shared by
 * the handler and the grid adapter, and after onCreate it is changed only from handler code, with
 * the adapter notified after each change.
 */
package com.app.nycz.Activitys;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.app.nycz.Adapter.AddPhotoAdapter;
import com.app.nycz.Comment.Comment;
import com.app.nycz.Model.ImgInfo;
import com.app.nycz.Model.UserInfo;
import com.app.nycz.R;
import com.app.nycz.Util.FileImageUpload;
import com.app.nycz.Util.HttpUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class RentMyselfActivity extends Activity {

    private ImageButton backBtn;

    private EditText old_text;

    private EditText height_text;

    private EditText price_text;

    private GridView photoScrollView;

    /**
     * Backing list of the grid; whenever it is built or rebuilt, the blank addinfo entry (ids 0,
     * empty strings) goes in first, so server images start at index 1.
     */
    private ArrayList<ImgInfo> photolist = null;

    private AddPhotoAdapter photoAdapter = null;

    /**
     * Holds a single position, the one from the latest deletePic call, which the 295 reply removes
     * from photolist.
     */
    private int delete_postion = 0;

    /**
     * Read when a 292 to 294 reply is handled, not when the request was sent, so it reflects the
     * latest updateOld, updateHeight or updatePrice call; the back button passes false, so replies
     * to those saves show no toast.
     */
    private boolean isshow = true;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rent);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // The thread policy only logs disk and network use on the main thread, but the VM policy
        // kills the process on a leaked SQLite or Closeable object. That is why getRealPathFromURI
        // closes its cursor and saveImg closes its stream in a finally block.
        StrictMode.ThreadPolicy policy = new   StrictMode.ThreadPolicy.Builder().detectDiskReads().detectDiskWrites().detectNetwork().penaltyLog().build();
        StrictMode.setThreadPolicy(policy);
        StrictMode.VmPolicy vmpolicy = new   StrictMode.VmPolicy.Builder().detectLeakedSqlLiteObjects().detectLeakedClosableObjects().penaltyLog().penaltyDeath().build();
        StrictMode.setVmPolicy(vmpolicy);

        backBtn = (ImageButton) findViewById(R.id.back_btn);
        old_text = (EditText) findViewById(R.id.old_text);
        height_text = (EditText) findViewById(R.id.height_text);
        price_text = (EditText) findViewById(R.id.price_text);
        photoScrollView = (GridView) findViewById(R.id.grid_view);

        // All three fields share one listener class, which tells them apart by view id.
        old_text.setOnEditorActionListener(new editLister());
        height_text.setOnEditorActionListener(new editLister());
        price_text.setOnEditorActionListener(new editLister());

        photolist =  new ArrayList<ImgInfo>();
        photoAdapter = new AddPhotoAdapter(this,photolist);

        // The blank entry is added before the adapter is attached, so the grid starts with one
        // item; getUserResponse rebuilds the list the same way.
        ImgInfo addinfo = new ImgInfo(0,0,"","");
        photolist.add(addinfo);

        photoScrollView.setAdapter(photoAdapter);

        // Starts the 291 request whose reply fills the three fields and the photo grid.
        getUseInfo();

        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Saves all three fields without toasts and finishes at once with RESULT_OK. The
                // requests already run on their own threads, so their replies may be handled after
                // the screen has closed.
                updateOld(false);
                updatePrice(false);
                updateHeight(false);
                Intent intent = getIntent();
                setResult(Activity.RESULT_OK,intent);
                finish();
            }
        });
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.e("My", String.valueOf(requestCode) + " " + String.valueOf(resultCode));
        if (resultCode == Activity.RESULT_OK) {
            // Request code 291 reads the picture from a fixed file under external storage and
            // inserts it into MediaStore to get a content Uri. It then uploads through the same
            // Uri path as a picked image; any other code takes the Uri from the returned intent.
            if (requestCode == 291) {

                File f = new File(Environment.getExternalStorageDirectory() +  "/temp/temp.jpg");

                try {
                    Uri uri = Uri.parse(MediaStore.Images.Media.insertImage(getContentResolver(), f.getAbsolutePath(), null, null));
                    uploadPic(uri);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
            }else{
                Uri uri = data.getData();
                Log.e("My", uri.toString());
                uploadPic(uri);

            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void closeKeyboard(){
        old_text.clearFocus();
        price_text.clearFocus();
        height_text.clearFocus();
        InputMethodManager imm = (InputMethodManager)getSystemService(RentMyselfActivity.INPUT_METHOD_SERVICE);
        // Nothing may hold focus, so getCurrentFocus can return null.
        if (getCurrentFocus() != null)
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }


    /******************
     *** 网络请求结果处理
     *******************/


    public void getUserResponse(String JSONString) {
        try {
            // Expected shape is {"account":{"imgs":[...],"user":{...}}}. imgs is read before user
            // is reassigned to the inner object, because after that the array can no longer be
            // reached through it.
            JSONObject account = new JSONObject(JSONString);
            JSONObject user = account.getJSONObject("account");
            JSONArray imgs = user.getJSONArray("imgs");
            user = user.getJSONObject("user");
            UserInfo userInfo = new UserInfo(user);
            old_text.setText(String.valueOf(userInfo.getAge()));
            height_text.setText(String.valueOf(userInfo.getHeight()));
            price_text.setText(String.valueOf(userInfo.getPrice()));
            // The list is rebuilt from scratch, so a reload replaces local changes; the blank
            // entry is put back first to keep it at index 0.
            photolist.clear();
            ImgInfo addinfo = new ImgInfo(0,0,"","");
            photolist.add(addinfo);
            for (int i = 0; i < imgs.length(); i++) {
                JSONObject img = (JSONObject) imgs.get(i);
                ImgInfo info = new ImgInfo(img);
                photolist.add(info);
            }
            photoAdapter.notifyDataSetChanged();
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(RentMyselfActivity.this, e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    /******************
     *** 获取用户信息
     *******************/

    public void getUseInfo(){
        Map<String,String> params = new HashMap<String,String>();
        params.put("token",Comment.token);
        // Tag 291 routes the reply to getUserResponse through the handler.
        new Thread(new AccessNetwork(Comment.userinfo_URL,params,"get",updateListHandler,291)).start();
    }

    /******************
     *** 删除图片
     *******************/
    public void deletePic(int pid,int postion){
        // Kept for the 295 reply, which removes this position from photolist only if the server
        // reports success.
        delete_postion = postion;

        Map<String,String> params = new HashMap<String,String>();
        params.put("token",Comment.token);
        params.put("pid",String.valueOf(pid));
        new Thread(new AccessNetwork(Comment.deletepic_URL,params,"post",updateListHandler,295)).start();
    }

    /******************
     *** 上传图片
     *******************/
    public void uploadPic(Uri uri){

        // Resolves the content Uri to a file path through MediaStore; the original file is only
        // read, and a scaled copy is what gets sent.
        String path = getRealPathFromURI(uri);
        // a provider without a file path for the picture gives nothing to upload
        if (path == null) {
            Toast.makeText(RentMyselfActivity.this,R.string.upload_failed,Toast.LENGTH_SHORT).show();
            return;
        }
        File file = new File(path);

        // Decodes at reduced size; saveImg then writes it under the same file name in its own
        // folder and recycles the bitmap.
        Bitmap img = getSmallBitmap(path);

        final File uploadfile = new File(saveImg(img, file.getName()));

        final Map<String,String> params = new HashMap<String,String>();
        // Here the token is left out when null, rather than put into the map as null.
        if (Comment.token != null)
          params.put("token",Comment.token);
        params.put("lat",String.valueOf(Comment.latitude));
        params.put("lng",String.valueOf(Comment.longitude));

        final Map<String,File> files = new HashMap<String,File>();
        // The part is keyed by the original file name, while its content is the scaled copy.
        files.put(file.getName(),uploadfile);

        Log.e("My", file.getName());

        new Thread(new Runnable() {
            public void run() {
                Message m = new Message();
                m.what = 296;
                // "{}" stays in the message if the post throws, so the 296 branch fails on the
                // missing "status" key and shows that exception's message instead of a result
                // toast.
                m.obj = "{}";
                try {
                    String str = FileImageUpload.post(Comment.upload_URL, params, files);
                    m.obj = str;
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // The scaled copy is removed whether or not the upload worked.
                uploadfile.delete();
                updateListHandler.sendMessage(m);
            }
        }).start();
    }

    /**
     * Writes the bitmap as PNG to a fixed folder under external storage, replacing any file of the
     * same name and creating the folder if needed. The bitmap is recycled before returning, so
     * callers must not use it afterwards. The path is returned even when writing failed.
     */
    public static String saveImg(Bitmap b, String name) {
        String path = Environment.getExternalStorageDirectory() + "/BJLiuJian/YaSuoTuPian";
        File folder = new File(path);
        File mediaFile = new File(path + File.separator + name);
        if (mediaFile.exists()) {
            mediaFile.delete();
        }

        if (!new File(path).exists()) {
            new File(path).mkdirs();
        }

        try {
            mediaFile.createNewFile();
            FileOutputStream fos = new FileOutputStream(mediaFile);
            try {
                // The finally block closes the stream even if compress or flush throws; otherwise
                // the VM policy set in onCreate would report the leak and kill the process.
                b.compress(Bitmap.CompressFormat.PNG, 60, fos);
                fos.flush();
            } finally {
                fos.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        b.recycle();
        System.gc();

        return mediaFile.getPath();

    }

    /**
     * Decodes twice: first with inJustDecodeBounds to read only the size, then for real with the
     * sample factor computed for a 480 by 640 target.
     */
    public static Bitmap getSmallBitmap(String filePath) {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(filePath, options);

        options.inSampleSize = calculateInSampleSize(options, 480, 640);
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(filePath, options);

    }

    /**
     * Returns 1 unless the image exceeds the target in either dimension. Otherwise it rounds the
     * height and width ratios and takes the smaller, so neither side ends far below its target.
     * Example: 1000 wide by 3000 high gives a height ratio of round(4.69)=5 and a width ratio of
     * round(2.08)=2, so 2, decoding about 500 by 1500.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {

            final int heightRatio = Math.round((float) height / (float) reqHeight);
            final int widthRatio = Math.round((float) width / (float) reqWidth);
            inSampleSize = heightRatio < widthRatio ? heightRatio : widthRatio;
        }
        return inSampleSize;
    }

    /**
     * Returns the DATA column of the first row for the Uri, or null when the query has no rows;
     * uploadPic stops with a failure toast on null.
     */
    public String getRealPathFromURI(Uri contentUri) {
        String res = null;
        String[] proj = {MediaStore.Images.Media.DATA};
        Cursor cursor = getContentResolver().query(contentUri, proj, null, null, null);
        if (cursor.moveToFirst()) {
            int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            res = cursor.getString(column_index);
        }
        // Closed on both branches; an unclosed cursor would trigger the penaltyDeath VM policy.
        cursor.close();
        return res;
    }

    /******************
     *** 修改年龄
     *******************/
    public void updateOld(boolean show){
        // The flag is shared, so the last of several quick calls decides whether any pending reply
        // shows a toast.
        isshow = show;
        Map<String,String> params = new HashMap<String,String>();
        params.put("token",Comment.token);
        params.put("age",old_text.getText().toString());
        new Thread(new AccessNetwork(Comment.updateOld_URL,params,"post",updateListHandler,292)).start();
    }
    /******************
     *** 修改身高
     *******************/
    public void updateHeight(boolean show){
        isshow = show;
        Map<String,String> params = new HashMap<String,String>();
        params.put("token",Comment.token);
        params.put("height",height_text.getText().toString());
        new Thread(new AccessNetwork(Comment.updateHeight_URL,params,"post",updateListHandler,293)).start();
    }
    /******************
     *** 修改价格
     *******************/
    public void updatePrice(boolean show){
        isshow = show;
        Map<String,String> params = new HashMap<String,String>();
        params.put("token",Comment.token);
        params.put("price",price_text.getText().toString());
        new Thread(new AccessNetwork(Comment.updatePrice_URL,params,"post",updateListHandler,294)).start();
    }

    /**
     * Created as a field while the activity is constructed on the main thread, so it runs there
     * and can touch views; each branch matches the tag set by the thread that produced msg.obj.
     */
    Handler updateListHandler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            super.handleMessage(msg);
            String JSONString = msg.obj.toString();
            Log.e("My===",msg.obj.toString());
            if (msg.what == 291) {
                //更新页面信息
                getUserResponse(JSONString);
            }else if (msg.what == 292 || msg.what == 294 || msg.what == 293) {
                try {
                    JSONObject response = new JSONObject(JSONString);
                    String status = response.getString("status");
                    // Only status is checked, and whether a toast appears depends on isshow at the
                    // moment the reply arrives.
                    if (status.equals("success")) {
                        if(isshow){
                            Toast.makeText(RentMyselfActivity.this,R.string.update_success,Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        if(isshow){
                            Toast.makeText(RentMyselfActivity.this,R.string.update_failed,Toast.LENGTH_SHORT).show();
                        }
                    }
                }catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(RentMyselfActivity.this, e.getMessage(), Toast.LENGTH_SHORT).show();
                }
            }else if (msg.what == 295) {
                try {
                    JSONObject response = new JSONObject(JSONString);
                    String status = response.getString("status");
                    if (status.equals("success")) {
                        // Removes by index, so it relies on the list not having been rebuilt or
                        // shifted since deletePic stored the position.
                        photolist.remove(delete_postion);
                        photoAdapter.notifyDataSetChanged();
                        Toast.makeText(RentMyselfActivity.this,R.string.delete_success,Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(RentMyselfActivity.this,R.string.delete_failed,Toast.LENGTH_SHORT).show();
                    }
                }catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(RentMyselfActivity.this, e.getMessage(), Toast.LENGTH_SHORT).show();
                }
            }else if (msg.what == 296) {
                try {
                    JSONObject response = new JSONObject(JSONString);
                    String status = response.getString("status");
                    // pid and imageUrl are read before status, so a reply lacking them throws even
                    // when it reports failure, and the exception message is shown.
                    int pid = response.getInt("pid");
                    String imageurl = response.getString("imageUrl");
                    if (status.equals("success")) {
                        // New images are appended after the existing ones; the list is not
                        // reloaded from the server.
                        ImgInfo info = new ImgInfo(pid,0,imageurl,"");
                        photolist.add(info);
                        photoAdapter.notifyDataSetChanged();
                        Toast.makeText(RentMyselfActivity.this,R.string.upload_success,Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(RentMyselfActivity.this,R.string.upload_failed,Toast.LENGTH_SHORT).show();
                    }
                }catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(RentMyselfActivity.this, e.getMessage(), Toast.LENGTH_SHORT).show();
                }
            }
        }
    };

    /**
     * Runs one HTTP call off the main thread and posts the reply string to h with what set to
     * mywhat; type "post" in any letter case selects POST and every other value selects GET.
     */
    class AccessNetwork implements Runnable {
        private String url;
        private Map<String,String> params;
        private String type;
        private Handler h;
        private int mywhat;
        public AccessNetwork(String url,Map<String,String> params,String type,Handler h,int mywhat){
            this.url = url;
            this.params = params;
            this.type = type;
            this.h = h;
            this.mywhat = mywhat;
        }
        @Override
        public void run() {
            Message m = new Message();
            m.what = mywhat;
            if (type.toLowerCase().equals("post")){
                m.obj =  HttpUtils.sendPost(url, params);
            }else{
                m.obj = HttpUtils.sendGet(url, params);
            }
            h.sendMessage(m);
        }
    }

    /**
     * On a matching editor action the view id picks which field to save, with toasts shown; any id
     * other than age or height saves the price.
     */
    class editLister implements TextView.OnEditorActionListener{
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            if (actionId == EditorInfo.IME_ACTION_DONE
                    || actionId == EditorInfo.IME_ACTION_NEXT
                    || actionId == EditorInfo.IME_FLAG_NO_EXTRACT_UI) {
                switch (v.getId()){
                    case R.id.old_text:
                        updateOld(true);
                        break;

                    case R.id.height_text:
                        updateHeight(true);
                        break;
                    default:
                        updatePrice(true);
                        break;
                }
            }
            // Runs for every editor action, matched or not, and returning true consumes the action
            // so default handling is skipped.
            closeKeyboard();
            return true;
        }
    }

}
