/*
 * Backs a driver list whose rows show names from data, while driverIds holds the matching driver
 * id at the same position, so both must stay aligned. Each row's unselect button asks for
 * confirmation and then calls update_favorites, which sends type -1 to UserDriverFav.aspx and
 * restarts the screen on success. Each row's edit button opens a rename dialog and calls
 * edit_favorites with type 10 when tab is "blocked" and 11 otherwise, then redraws the rows on
 * success. The context must be an Activity, because the success handlers cast it to finish and
 * restart screens.
 */
package com.example.kostas.iqtaxi;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.Editable;
import android.text.Selection;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;

import definitions.ServerSettingHandler;
import definitions.UserProfileHandler;

import java.util.ArrayList;

import misc.JsonParamsToString;

import org.json.JSONException;
import org.json.JSONObject;

class yourAdapter extends BaseAdapter {

    Context context;
    ArrayList<Integer> driverIds;


    String[] data;
    /**
     * Static, so all adapter instances share it and each constructor overwrites it with an
     * inflater from its own context.
     */
    private static LayoutInflater inflater=null;

    /**
     * Compared case-insensitively with "blocked" to choose the row icons, the edit type and which
     * screen opens after an unselect.
     */
    String tab="";


    public yourAdapter(Context context, String[] data, ArrayList<Integer> driverIds,String tab) {

        this.context = context;
        this.data = data;
        this.driverIds=driverIds;
        this.tab=tab;
        inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * The row count comes from data alone, so driverIds needs at least as many entries.
     */
    public int getCount() {
        return data.length;
    }

    public Object getItem(int position) {
        return data[position];
    }

    public long getItemId(int position) {
        return position;
    }

    /**
     * Reuses convertView when one is given, but sets the text and all listeners on every call, so
     * a recycled row acts on its current position.
     */
    public View getView(final int position, View convertView, ViewGroup parent) {
        View vi=convertView;
        if(vi==null) {
            // Inflated without a parent, so the layout params of the row's root are not applied.
            vi = inflater.inflate(R.layout.drivers_row, null);
        }

        TextView text = (TextView) vi.findViewById(R.id.header2);
        text.setText(data[position]);

        ImageButton heart= (ImageButton) vi.findViewById(R.id.heart);


        ImageButton unselect= (ImageButton) vi.findViewById(R.id.unselect);
        ImageButton edit=(ImageButton) vi.findViewById(R.id.edit);

        // Only the blocked tab swaps the icons; other tabs keep the layout's defaults.
        if(tab.equalsIgnoreCase("blocked")){
            unselect.setImageResource(R.drawable.favorites_delete_icon_b);
            heart.setImageResource(R.drawable.abort_driver);
        }




        unselect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                //Get custom alert layout
                AlertDialog.Builder builder= new AlertDialog.Builder(context);
                LayoutInflater li=
                        LayoutInflater.from(context);
                View dialogView=li.inflate(R.layout.custom_alert_standard,null);
                builder.setView(dialogView);

                TextView title= (TextView)dialogView.findViewById(R.id.title);
                title.setText(R.string.update_drivers_title);

                TextView msg =(TextView)dialogView.findViewById(R.id.msg);
                msg.setText(R.string.update_drivers_msg);
                msg.setGravity(Gravity.CENTER);

                Button cancel = (Button) dialogView.findViewById(R.id.cancelTaxiNegativeButton);
                Button pos = (Button) dialogView.findViewById(R.id.cancelTaxiPositiveButton);
                pos.setText(R.string.ok);
                cancel.setText(R.string.exit);

                final AlertDialog alert=builder.create();

                // A new queue is created on each click. The dialog stays open while the request
                // runs, and on success update_favorites finishes and restarts the activity.
                pos.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        RequestQueue unselect_request = Volley.newRequestQueue(view.getContext());
                        unselect_request.start();
                        yourAdapter.this.update_favorites(driverIds.get(position),unselect_request);

                    }
                });

                cancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        alert.dismiss();
                    }
                });

                alert.show();


            }
        });
        edit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                //initialize custom alert
                AlertDialog.Builder builder= new AlertDialog.Builder(context);
                    //inflate the custom layout
                LayoutInflater li= LayoutInflater.from(context);
                View dialogView= li.inflate(R.layout.custom_favblock, null);
                builder.setView(dialogView);

                TextView comment_label= (TextView)dialogView.findViewById(R.id.edit3);
                TextView info_text= (TextView) dialogView.findViewById(R.id.text1);



                Button cancel = (Button) dialogView.findViewById(R.id.cancelTaxiNegativeButton);
                Button pos= (Button)dialogView.findViewById(R.id.cancelTaxiPositiveButton);

                pos.setText(R.string.save);
                cancel.setText(R.string.Cancel);

                final EditText ed_name =(EditText)dialogView.findViewById(R.id.com);
                final EditText ed_comment =(EditText)dialogView.findViewById(R.id.com3);
                // The comment field is hidden, so ed_comment stays empty and edit_favorites leaves
                // out the cmnt parameter.
                ed_comment.setVisibility(View.GONE);
                comment_label.setVisibility(View.GONE);
                ed_name.setText(data[position]);
                // toWrite is the text before the first "_" and cursorIndex points just past that
                // "_": for "Ab_12", toWrite is "Ab" and cursorIndex is 3. With no "_", toWrite is
                // the whole name.
                String toWrite=data[position].split("_")[0];
                int cursorIndex=toWrite.length()+1;

                // The cursor starts at the end of the prefilled name.
                Selection.setSelection(ed_name.getText(), ed_name.getText().length());

                ed_name.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {

                    }

                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }

                    // The prefix is the part of the original data[position] before its first "_".
                    // When the typed text no longer starts with that prefix plus "_", the prefix
                    // and "_" are put back and the cursor placed after them.
                    @Override
                    public void afterTextChanged(Editable s) {
                        Log.i("SPAN1", "SPAN");
                        if (!s.toString().startsWith(data[position].split("_")[0] + "_")) {
                            Log.i("SPAN2", "SPAN");
                            // setText fires this watcher again; the restored text passes the
                            // check, so the nested call changes nothing and the recursion stops
                            // after one level.
                            ed_name.setText(toWrite + "_");
                            Log.i("SPAN3", "SPAN");
                            int cursor= s.toString().length();
                             Selection.setSelection(ed_name.getText(), cursorIndex);
                        }
                        Log.i("SPAN4", "SPAN");

                    }
                });


                final AlertDialog alert=builder.create();

                pos.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        //Drivername edited
                        data[position]=ed_name.getText().toString();
                        if(data[position].length()!=0) {

                            RequestQueue update_request = Volley.newRequestQueue(context);
                            update_request.start();

                            //the type depends on the TAB value of yourAdapter



                            if(tab.equalsIgnoreCase("blocked")){
                                //black list edit
                                yourAdapter.this.edit_favorites(driverIds.get(position), update_request, 10,ed_comment.getText().toString(), data[position]);
                            }else {//favorites list edit

                                yourAdapter.this.edit_favorites(driverIds.get(position), update_request, 11,ed_comment.getText().toString(), data[position]);
                            }//end of else


                            alert.dismiss();
                        }
                    }
                });
                cancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        alert.dismiss();
                    }
                });


                alert.show();

            }
        });

        return vi;
    }


    /**
     * Sends type -1 for the driver along with the URI-encoded session token, using the caller's
     * queue; failures are ignored and the list is left as it is.
     */
    public void update_favorites(int id, RequestQueue unselect_request){
        JSONObject params = new JSONObject();

        try {
            params.put("tp", "upd");
            params.put("type", -1);
            params.put("DriverID", id);
            params.put("token", Uri.encode(UserProfileHandler.token(context)));

        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (params.toString() != null) {
            // The first "&" becomes "?" so the parameters form the query that follows the page
            // name.
            String stringParams = JsonParamsToString.convertToString(params).replaceFirst("&", "?");

            String url = ServerSettingHandler.web_server_url(context) + "UserDriverFav.aspx" + stringParams;

            System.out.println("UPDATE");
            System.out.println(ServerSettingHandler.web_server_url(context) + "UserDriverFav.aspx");

            JsonObjectRequest req = new JsonObjectRequest(Request.Method.GET, url, null,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            Log.i("TAB VALUE", tab);
                            // On the blocked tab it opens DriversActivity with position 1;
                            // otherwise it relaunches the current activity's own intent. Both
                            // paths finish the old screen and turn off transition animations, so
                            // the swap shows as an in-place refresh.
                            if(tab.equalsIgnoreCase("blocked")){

                                Intent intent=new Intent(context,DriversActivity.class);
                                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                                intent.putExtra("position",1);

                                ((Activity)context).finish();
                                ((Activity)context).startActivity(intent);
                                ((Activity)context).overridePendingTransition(0, 0);

                            }else{
                            Intent intent = ((Activity)context).getIntent();
                            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                            ((Activity)context).finish();


                            ((Activity)context).startActivity(intent);
                            ((Activity)context).overridePendingTransition(0, 0);

                            }
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                        }
                    });
            unselect_request.add(req);
    }
}

    /**
     * restrict_type is sent as type, and callers pass 10 for blocked and 11 for favorites. Text
     * values are URI-encoded before they are added, cmnt is included only for a non-empty comment,
     * and alias is always sent.
     */
    public void edit_favorites(int id, RequestQueue update_request, Integer restrict_type, String comments,String alias){

        JSONObject params = new JSONObject();

        try {
            params.put("tp", "upd");
            params.put("type", restrict_type);
            params.put("DriverID", id);
            params.put("token",  Uri.encode(UserProfileHandler.token(context)));
            if(comments.length()!=0) {
                params.put("cmnt", Uri.encode(comments));
            }

            params.put("alias", Uri.encode(alias));


        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (params.toString() != null) {
            // The values were encoded above, so no spaces are left for the replace. For example,
            // "&alias=Big%20Nick" becomes "?alias=Big%20Nick".
            String stringParams = JsonParamsToString.convertToString(params).replaceFirst("&", "?").replace(" ", "%20");

            String url = ServerSettingHandler.web_server_url(context) + "UserDriverFav.aspx" + stringParams;

            JsonObjectRequest req = new JsonObjectRequest(Request.Method.GET, url, null,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            System.out.println("RESPONS");
                            System.out.println(response);
                            // Only redraws rows from the local data, which the save handler in
                            // getView has already updated; failures are only logged.
                            yourAdapter.this.notifyDataSetChanged();
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            System.out.println("RESPONS_ERR");
                        }
                    });
            update_request.add(req);
        }
    }

}
