/*
 * Static helpers shared by the screens. One checks which server the build targets, two offer and
 * open a dialer call to the first configured phone center, and two keep the passenger and car
 * sliders consistent at four passengers per car.
 */
package com.example.kostas.iqtaxi;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import definitions.ServerSettingHandler;

import java.util.Locale;

import org.apache.commons.lang3.ArrayUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import views.Slider;

public class GeneralUtils {

    public static boolean isTaxiWay(Context context) {
        String serverID = context.getResources().getString(R.string.server_id);
        // The match is against exact strings, so only server_id values "45" and "57" return true.
        return serverID.equals("45") || serverID.equals("57");
    }

    /**
     * ACTION_DIAL opens a dialer with the number filled in and does not place the call. The
     * chooser is started only if some activity can handle the intent.
     */
    public static void callPhone(Activity activity, String centerPhoneNumber) {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_DIAL);
        intent.setData(Uri.parse("tel:"+centerPhoneNumber));

        Intent chooser = Intent.createChooser(intent, activity.getString(R.string.choose_dialer));
        if (intent.resolveActivity(activity.getPackageManager()) != null) {
            activity.startActivity(chooser);
        }
    }

    public static void askToCallBase(final Activity activity) {
        // If no center is configured or a JSON field is missing, the dialog still appears using
        // these empty defaults.
        String centerName = "";
        String centerPhoneNumber = "";
        JSONArray phoneCentersArray = ServerSettingHandler.phoneCentersArray(activity);
        if(phoneCentersArray != null && phoneCentersArray.length() > 0){
            try {
                // Only the first entry of the phone-center array is used.
                JSONObject phoneCenterObject = phoneCentersArray.getJSONObject(0);
                centerName = phoneCenterObject.getString("centerName");
                centerPhoneNumber = phoneCenterObject.getString("centerNumber");

            } catch (JSONException e) {
                e.printStackTrace();
            }

        }

        final String finalCenterPhoneNumber = centerPhoneNumber;
        new AlertDialog.Builder(activity).setTitle(activity.getString(R.string.contact_via_phone))
                .setMessage(activity.getString(R.string.make_telephone_call, centerName))
                .setPositiveButton(activity.getText(R.string.ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        callPhone(activity, finalCenterPhoneNumber);
                    }
                })
                .setNegativeButton(activity.getString(R.string.Cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                    }
                })
                .setCancelable(false)
                .create()
                .show();
    }

    public static boolean hasBaseNumber(Activity activity) {
        JSONArray phoneCentersArray = ServerSettingHandler.phoneCentersArray(activity);
        // True only when the array exists and holds at least one center.
        return !(phoneCentersArray == null || phoneCentersArray.length() <= 0);
    }

    public static void debug(Exception e){
    }

    /**
     * Passengers range from 1 to 20 and cars from 1 to 5, and both sliders are reset to index 0,
     * the value 1.
     */
    public static void resetPassengersCarsSliders(Slider mBottomSlidersPassengersNumberSlider, Slider mBottomSlidersCarsNumberSlider) {
        Integer[] data = new Integer[0];
        for (int i=1; i<=20; i++) {
            data = ArrayUtils.add(data, i);
        }
        mBottomSlidersPassengersNumberSlider.setSelections(false, data);

        data = new Integer[0];
        for (int i=1; i<=5; i++) {
            data = ArrayUtils.add(data, i);
        }

        mBottomSlidersCarsNumberSlider.setSelections(false, data);
        mBottomSlidersPassengersNumberSlider.selectItemByIndex(0);
        mBottomSlidersCarsNumberSlider.selectItemByIndex(0);
    }

    public static void handlePassengersCarsSlider(Context context, Slider seekBar, Slider passengersSlider, Slider carsSlider, Object item){
        if (seekBar.equals(passengersSlider)) {
            int passengers = (int)item;
            passengersSlider.setTitle(String.format(Locale.US, "%s: %d", context.getString(R.string.people_word), item));

            // The car count is passengers / 4, plus one for a remainder once there are at least
            // four passengers. For example, 9 gives 2 + 1 = 3, and 8 gives 2.
            int cars = passengers / 4;
            if (((passengers % 4) != 0) && (passengers >= 4)) {
                cars++;
            }

            carsSlider.selectItem(cars);

        } else if (seekBar.equals(carsSlider)) {
            // The selected item is cast to int, so the slider must hold Integer values, as
            // resetPassengersCarsSliders sets up.
            int passengers = (int)passengersSlider.getSelectedItem();
            int cars = (int)item;

            // Passengers are raised to at least one per car, for example 2 passengers with 3 cars
            // becomes 3. They are then capped at four per car, for example 15 passengers with 2
            // cars becomes 8.
            if (passengers <= cars) {
                passengers = cars;
                passengersSlider.selectItem(passengers);
            }

            if ((cars*4) < passengers) {
                passengersSlider.selectItem(cars*4);
            }

            carsSlider.setTitle(String.format(Locale.US, "%s: %d", context.getString(R.string.app_taxis), item));
        }
    }

}
