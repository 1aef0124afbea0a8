/*
 * Shows a paged list of items fetched from the server, sorted by date or by distance, with
 * pull-down refresh, load-more, voting on items and a location lookup whose coordinates go with
 * every list request. onCreate binds the empty list to its adapter and looks up a location;
 * showLocation stores the coordinates in Comment and asks for the first page. getList and digOrCai
 * each start an AccessNetwork thread that sends the server's answer to updateListHandler, tagged
 * with a code: 0x123 load, 0x124 refresh, 0x125 more, 0x126 vote. currPage, totalCount,
 * time_select and homelist are shared by the requests and the handler, so callers set currPage to
 * 1 before asking for a fresh first page.
 */
package com.app.nycz.Activitys;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.app.nycz.Adapter.HomeListAdapter;
import com.app.nycz.Comment.Comment;
import com.app.nycz.Model.HomeListItem;
import com.app.nycz.Model.ImgInfo;
import com.app.nycz.Model.UserInfo;
import com.app.nycz.R;
import com.app.nycz.Util.HttpUtils;
import com.app.nycz.View.PullDownView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HomeActivity extends Activity implements PullDownView.OnPullDownListener{
    private PullDownView mPullDownView;
    private ListView listView;
    private RelativeLayout sort_time_btn;
    private RelativeLayout sort_distance_btn;
    private RelativeLayout rent_myself_btn;
    private ImageView timeImg;
    private ImageView distanceImg;
    private LocationManager locationManager;
    /**
     * Only a default; onCreate replaces it with whichever enabled provider it finds, network
     * first.
     */
    private String locationProvider = LocationManager.NETWORK_PROVIDER;
    /**
     * Read by getList: true asks for Date descending (IsAsc 0), false for Distance ascending
     * (IsAsc 1).
     */
    private boolean time_select = true;

    /**
     * Page index the next request sends; set to 1 by refresh and by the sort buttons, and raised
     * by getListResponse after each page that had items, so after the first 20 rows it is 2.
     */
    private int currPage = 1;
    private final int pageSize = 20;
    /**
     * Total reported by the server, compared with homelist.size() in onMore: with 45 in total and
     * 40 loaded another page is asked for, with 45 loaded none.
     */
    private int totalCount = 0;

    /**
     * The same list object is given to the adapter in onCreate, so rows are changed in place and
     * shown by notifyDataSetChanged; it is never replaced.
     */
    private ArrayList<HomeListItem> homelist=null;
    private HomeListAdapter homeAdapter=null;

    /**
     * The pending vote's row and direction are kept here because the response handler reads these
     * fields, not the arguments passed to digOrCai. The row is kept as the item, so a list reloaded
     * meanwhile does not move the vote onto whatever row now stands at its index.
     */
    private HomeListItem dig_item = null;
    /**
     * Read by the 0x126 branch of the handler: true adds one to the dig count and sets digNum 1,
     * false adds one to the bury count and sets digNum 2.
     */
    private boolean isDig = true;

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (locationManager != null) {
            // 关闭程序时将监听器移除
            try {
                locationManager.removeUpdates(locationListener);
            }catch(Exception e){
                Toast.makeText(HomeActivity.this, e.getMessage(), Toast.LENGTH_SHORT).show();
            }
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);

        timeImg = (ImageView) findViewById(R.id.sort_time_img);
        distanceImg = (ImageView) findViewById(R.id.sort_distance_img);

        sort_time_btn = (RelativeLayout) findViewById(R.id.sort_time_btn);
        sort_time_btn.setOnTouchListener(new sortByTimeListener());

        sort_distance_btn = (RelativeLayout) findViewById(R.id.sort_distance_btn);
        sort_distance_btn.setOnTouchListener(new sortByDistanceListener());

        rent_myself_btn = (RelativeLayout) findViewById(R.id.rent_myself_btn);
        rent_myself_btn.setOnTouchListener(new rentMyselfListener());

        mPullDownView = (PullDownView) findViewById(R.id.pull_down_view);
        mPullDownView.setOnPullDownListener(this);
        // listView must be taken from the pull-down view before BinderListData, which sets the
        // adapter on it.
        listView=mPullDownView.getListView();
        listView.setDivider(null);

        homelist=new ArrayList<HomeListItem>();
        BinderListData(homelist);
        mPullDownView.enableAutoFetchMore(true, 1);

        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // 获取所有可用的位置提供器
        List<String> providers = locationManager.getProviders(true);
        // Network is preferred when both network and GPS are enabled.
        if (providers.contains(LocationManager.NETWORK_PROVIDER)) {
            // 如果是Network
            locationProvider = LocationManager.NETWORK_PROVIDER;
        } else if (providers.contains(LocationManager.GPS_PROVIDER)) {
            // 如果是GPS
            locationProvider = LocationManager.GPS_PROVIDER;
        }else{
            Toast.makeText(HomeActivity.this, R.string.noGPS, Toast.LENGTH_SHORT).show();
            // With no enabled provider onCreate stops here: no listener is registered and no list
            // request is made from this path.
            return;
        }

        // 获取Location
        try {
            // A cached fix loads the list at once; without one, updates are requested at most
            // every 3000 ms or 1 m, and the first one arriving goes to showLocation.
            Location location = locationManager.getLastKnownLocation(locationProvider);
            if (location != null) {
                // 不为空,显示地理位置经纬度
                showLocation(location);
            } else {
                // 监视地理位置变化
                locationManager.requestLocationUpdates(locationProvider, 3000, 1, locationListener);
            }
        }catch(Exception e){
            // Catches errors such as a SecurityException when location permission is not granted,
            // showing its message.
            Toast.makeText(HomeActivity.this, e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.e("My", String.valueOf(requestCode) + " " + String.valueOf(resultCode));
        // Only results marked RESULT_OK act. Code 0x123 comes back from the login and rent-myself
        // screens and reloads from the first page; code 0x124 carries a uid extra and marks the
        // first row whose user has that uid as paid, a missing extra reading as 0.
        if (resultCode == RESULT_OK){
            if (requestCode == 0x123){
                onRefresh();
            }else if(requestCode == 0x124){
                for (int i = 0; i < homelist.size(); i++) {
                    if (homelist.get(i).getUser().getUid() == data.getIntExtra ("uid", 0) ) {
                        homelist.get(i).setIsPay(1);
                        homeAdapter.notifyDataSetChanged();
                        break;
                    }
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Returns at once when GPS is enabled; otherwise warns and opens the system location settings
     * with request code 0, which onActivityResult does not act on.
     */
    public static void openGPSSettings(Activity currentActivity) {
        LocationManager alm = (LocationManager) currentActivity.getSystemService(Context.LOCATION_SERVICE);
        if (alm.isProviderEnabled(android.location.LocationManager.GPS_PROVIDER)) {
            return;
        }
        Toast.makeText(currentActivity, R.string.warn_message, Toast.LENGTH_SHORT).show();
        Intent mIntent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        //此为设置完成后返回到获取界面
        currentActivity.startActivityForResult(mIntent, 0);
    }
    /**
     * 显示地理位置经度和纬度信息
     * @param location
     */
    private void showLocation(Location location) {
        // Logs the fix, removes the listener so later fixes do not trigger more loads, stores the
        // coordinates in Comment where getList reads them, then asks for the first page with code
        // 0x123 so the answer closes the initial load state.
        String locationStr = "纬度：" + location.getLatitude() + "\n"
                + "经度：" + location.getLongitude();
        Log.e("My",locationStr);

        // 移除监听器
        if (locationManager != null) {
            try {
                locationManager.removeUpdates(locationListener);
            } catch (Exception e) {
                Toast.makeText(HomeActivity.this, e.getMessage(), Toast.LENGTH_SHORT).show();
            }
        }
        Comment.latitude =  location.getLatitude();
        Comment.longitude =  location.getLongitude();
        getList(0x123);
    }

    /**
     * Only a disabled provider, which opens the GPS prompt, and a new fix, which goes to
     * showLocation, are acted on.
     */
    private LocationListener locationListener = new LocationListener() {
        @Override
        public void onStatusChanged(String s, int i, Bundle bundle) {

        }
        @Override
        public void onProviderEnabled(String s) {

        }
        @Override
        public void onProviderDisabled(String s) {
            Log.e("My", s);
            openGPSSettings(HomeActivity.this);
        }
        @Override
        public void onLocationChanged(Location location) {
            // 如果位置发生变化,重新显示
            showLocation(location);
        }
    };
    /**
     * Resetting currPage makes getListResponse clear the rows before adding the new first page;
     * code 0x124 makes the answer close the refresh state.
     */
    @Override
    public void onRefresh() {
        //下拉刷新
        currPage = 1;
        getList(0x124);
    }
    /**
     * Asks for another page only while fewer rows are held than totalCount; otherwise it closes
     * the load-more state at once so the pull-down view does not wait for an answer.
     */
    @Override
    public void onMore() {
        //加载更多
        if (totalCount > homelist.size()){
            getList(0x125);
        }else{
            mPullDownView.notifyDidMore();
        }
    }
    /**
     * Runs one request on a worker thread and posts the result, tagged with mywhat, to the given
     * handler; updateListHandler was created on the main thread, so its handling runs there and
     * may touch views.
     */
    class AccessNetwork implements Runnable {
        private String url = null;
        private Map<String, String> params;
        private String type = null; // get post
        private Handler h = null;
        private int mywhat = 0;
        public AccessNetwork(String url, Map<String, String> params,String type,Handler h,
                int mywhat){
            this.url = url;
            this.params = params;
            this.type = type;
            this.h = h;
            this.mywhat = mywhat;
        }
        @Override
        public void run() {
            Message m = new Message();
            m.what = this.mywhat;
            // Compared case-insensitively; any type but "post" is sent as GET.
            if (this.type.toLowerCase().equals("post")){
                m.obj = HttpUtils.sendPost(this.url, this.params);
            }else{
                m.obj = HttpUtils.sendGet(this.url, this.params);
            }
            h.sendMessage(m);
        }
    }

    /**
     * Both this and goToRentMyself use request code 0x123, so a RESULT_OK return reloads the list.
     */
    public void goToLogin(){
        Intent mainIntent = new Intent(HomeActivity.this,LoginActivity.class);
        startActivityForResult(mainIntent, 0x123);
    }
    public void goToRentMyself(){
        Intent mainIntent = new Intent(HomeActivity.this,RentMyselfActivity.class);
        startActivityForResult(mainIntent, 0x123);
    }
    /**
     * msgWhat only tags the answer so getListResponse closes the matching pull-down state. For
     * page 3 sorted by distance the query holds pageSize 20, pageIndex 3, sort Distance, IsAsc 1,
     * the token when logged in, and lat and lng from Comment.
     */
    public void getList(int msgWhat){
        Map<String, String> params = new HashMap<String, String>();
        params.put("pageSize", String.valueOf(pageSize));
        params.put("pageIndex", String.valueOf(currPage));
        if (time_select){
            params.put("sort", "Date");
            params.put("IsAsc", "0");
        }else{
            params.put("sort", "Distance");
            params.put("IsAsc", "1");
        }
        if( Comment.token != null) {
            params.put("token", Comment.token);
        }
        params.put("lat", String.valueOf(Comment.latitude));
        params.put("lng", String.valueOf(Comment.longitude));
        new Thread(new AccessNetwork(Comment.home_list_URL, params, "get", updateListHandler, msgWhat)).start();
    }
    /**
     * The row and direction are stored before the login check. When not logged in, the vote
     * is dropped, and a successful login only reloads the list.
     */
    public void dig(int postion){
        dig_item = homelist.get(postion);
        isDig = true;
        if (Comment.token == null){
            goToLogin();
            return;
        }else{
            digOrCai(true, postion);
        }
    }

    public void cai(int postion){
        dig_item = homelist.get(postion);
        isDig = false;
        if (Comment.token == null){
            goToLogin();
            return;
        }else{
            digOrCai(false, postion);
        }
    }

    /**
     * didNum 1 is an up vote and 2 a down vote; did is the uid of the user on the row at postion.
     * The isDig parameter only picks didNum; the answer is applied using the fields set by dig or
     * cai.
     */
    public void digOrCai(boolean isDig, int postion){
        Map<String, String> params = new HashMap<String, String>();
        if (isDig){
            params.put("didNum", String.valueOf(1));
        }else{
            params.put("didNum", String.valueOf(2));
        }
        params.put("token", Comment.token);
        params.put("did", String.valueOf(homelist.get(postion).getUser().getUid()));
        new Thread(new AccessNetwork(Comment.dig_URL, params, "post", updateListHandler, 0x126)).start();
    }

    /**
     * Created on the main thread, it receives every answer started here and sends the three list
     * codes to getListResponse; code 0x126 is a vote answer.
     */
    Handler updateListHandler = new Handler(){
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            String JSONString = msg.obj.toString();
            Log.e("My===", msg.obj.toString());
            if (msg.what == 0x123 || msg.what == 0x124 || msg.what == 0x125){
                getListResponse(JSONString,msg.what);
            }else if(msg.what == 0x126){
                try {
                    JSONObject response = new JSONObject(JSONString);
                    String status = response.getString("status");
                    if (status.equals("success")) {
                        if (isDig){
                            // The counts are changed locally on the stored row rather than fetched
                            // again, and shown by refreshing the adapter.
                            dig_item.getUser().setDigCount(dig_item.getUser().getDigCount() + 1);
                            dig_item.setDigNum(1);
                        }else{
                            dig_item.getUser().setBuryCount(dig_item.getUser().getBuryCount() + 1);
                            dig_item.setDigNum(2);
                        }
                        homeAdapter.notifyDataSetChanged();
                    }else{
                        Toast.makeText(HomeActivity.this, R.string.error_faile, Toast.LENGTH_SHORT).show();
                    }
                }catch (JSONException e){
                    e.printStackTrace();
                    Toast.makeText(HomeActivity.this, R.string.error, Toast.LENGTH_SHORT).show();
                    return;
                }
            }
        }
    };
    /**
     * On a parse error the list stays as it was; a toast tells of it and the pull-down state that
     * matches the request is closed.
     */
    public void getListResponse(String JSONString, int msgWhat){
        // totalCount is stored first, even when the page is empty. An empty item array leaves the
        // rows and currPage as they were; otherwise page 1 replaces the rows and later pages
        // append. A refresh bringing 20 items clears the list, adds 20 and moves currPage from 1
        // to 2.
        try {
            JSONObject response = new JSONObject(JSONString);
            totalCount = response.getInt("totalCount");
            JSONArray list=response.getJSONArray("item");
            if(list.length() > 0) {
                // Clearing only after items arrived means an empty first page keeps the old rows
                // on screen.
                if (currPage == 1) {
                    homelist.clear();
                }
                for (int i = 0; i < list.length(); i++) {
                    JSONObject itemObj = list.getJSONObject(i);
                    HomeListItem item = new HomeListItem();
                    item.setIsPay(itemObj.getInt("isPay"));
                    item.setDigNum(itemObj.getInt("digNum"));

                    JSONObject user=itemObj.getJSONObject("user");
                    JSONArray imgs=itemObj.getJSONArray("imgs");

                    item.setUser(new UserInfo(user));
                    ArrayList<ImgInfo> imglist = new ArrayList<ImgInfo>();
                    for (int j = 0; j < imgs.length(); j++) {
                        // Each entry is cast to JSONObject; another type throws, which the catch
                        // below handles like a parse error.
                        JSONObject jo = (JSONObject) imgs.get(j);
                        imglist.add(new ImgInfo(jo));
                    }
                    item.setImgs(imglist);
                    homelist.add(item);
                }
                homeAdapter.notifyDataSetChanged();
                // Raised only after a page with items, so an empty or unreadable answer asks for
                // the same page next time.
                currPage++;
            }
        }catch(Exception e){
            e.printStackTrace();
            Toast.makeText(HomeActivity.this, R.string.error, Toast.LENGTH_SHORT).show();
        }
        // Closes the state that matches the request, after an answer or a parse error: 0x123 load,
        // 0x124 refresh, anything else load more.
        if (msgWhat == 0x123) {
            mPullDownView.notifyDidLoad();
        } else if (msgWhat == 0x124) {
            mPullDownView.notifyDidRefresh();
        } else {
            mPullDownView.notifyDidMore();
        }
    }

    /**
     * The adapter wraps the list passed in, which in onCreate is the homelist field, so later
     * changes to that list's contents reach the screen.
     */
    public void BinderListData(List<HomeListItem> homelist) {
        homeAdapter=new HomeListAdapter(HomeActivity.this, homelist);
        listView.setAdapter(homeAdapter);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean dealDown=true;
        if(keyCode==KeyEvent.KEYCODE_BACK){
            layoutDialog();
            dealDown=false;
        }else{
            dealDown=super.onKeyDown(keyCode, event);
        }
        return dealDown;
    }
    /**
     * The confirm button finishes the activity; cancel only closes the dialog.
     */
    protected void layoutDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(
                HomeActivity.this);
        builder.setMessage(R.string.app_layout_message);
        builder.setTitle(R.string.app_layout_title);
        builder.setPositiveButton(R.string.btn_sure, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                finish();
            }
        });
        builder.setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    /**
     * Acts on ACTION_DOWN only, so one touch sends one request, and returns false so the event is
     * not consumed. It resets currPage so the first page in date order replaces the rows, tagged
     * 0x123.
     */
    class sortByTimeListener implements View.OnTouchListener{
        @Override
        public boolean onTouch(View view,MotionEvent motionEvent) {
            if (motionEvent.getAction() != MotionEvent.ACTION_DOWN) return false;
            time_select = true;
            timeImg.setImageResource(R.mipmap.ic_sort_time_select);
            distanceImg.setImageResource(R.mipmap.ic_sort_distance_unselect);
            currPage = 1;
            getList(0x123);
            return false;
        }
    }
    /**
     * Same steps as sorting by time, but selects distance order and swaps the two icons.
     */
    class sortByDistanceListener implements View.OnTouchListener{
        @Override
        public boolean onTouch(View view,MotionEvent motionEvent) {
            if (motionEvent.getAction() != MotionEvent.ACTION_DOWN) return false;
            time_select = false;
            timeImg.setImageResource(R.mipmap.ic_sort_time_unselect);
            distanceImg.setImageResource(R.mipmap.ic_sort_distance_select);
            currPage = 1;
            getList(0x123);
            return false;
        }
    }
    /**
     * Logged out it opens login, otherwise the rent-myself screen; both return with code 0x123,
     * which reloads the list on RESULT_OK.
     */
    class rentMyselfListener implements View.OnTouchListener{
        @Override
        public boolean onTouch(View view,MotionEvent motionEvent) {
            if (motionEvent.getAction() != MotionEvent.ACTION_DOWN) return false;
            if (Comment.token == null){
                goToLogin();
            }else{
                goToRentMyself();
            }
            return false;
        }
    }
}
