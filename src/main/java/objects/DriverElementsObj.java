/*
 * Wraps a driver JSON object and reads named keys from it on demand, turning missing or unreadable
 * values into defaults instead of exceptions. The string getters return an empty string and
 * getTaxiNo returns 0 when a key is absent or unreadable, after printing the stack trace. getRate
 * returns NaN in that case. getFeatures appends to a caller-supplied list the names of the flags
 * that are true.
 */
package objects;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class DriverElementsObj {

 /**
  * Stored by reference and not copied; each getter reads it at call time, so later changes to the
  * object are visible. A null object makes every getter throw NullPointerException.
  */
 JSONObject elements;

    public DriverElementsObj(JSONObject elements) {
        this.elements = elements;
    }

    /**
     * Falls back to the empty string when the key is absent or getString rejects the value; the
     * other string getters below follow the same pattern with their own keys.
     */
    public String getFName(){
     String name = "";
        try {
            name = elements.getString("FName");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return name;
    }

    public String getLName(){
     String Lname = "";
        try {
            Lname = elements.getString("LName");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return Lname;
    }

    public String getDriverImage(){
     String img = "";
        try {
            img = elements.getString("DriverImage");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return img;
    }

    public String getTaxiImage(){
     String taxi_img = "";
        try {
            taxi_img = elements.getString("TaxiImage");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return taxi_img;
    }

    public String getCarMake(){
     String carMake = "";
        try {
            carMake = elements.getString("CarMake");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return carMake;
    }

    public String getTaxiModel(){
     String taxi_model = "";
        try {
            taxi_model = elements.getString("TaxiModel");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return taxi_model;
    }

    /**
     * Same pattern with getInt and a default of 0, so a missing TaxiNo cannot be told apart from a
     * real 0.
     */
    public Integer getTaxiNo(){
    Integer taxiNo = 0;
    try {
        taxiNo = elements.getInt("TaxiNo");
    } catch (JSONException e) {
        e.printStackTrace();
    }
    return taxiNo;
}

    /**
     * optDouble gives NaN when rate is missing or not numeric, so callers must check Double.isNaN
     * before using it in arithmetic or comparisons.
     */
    public double getRate(){

      return elements.optDouble("rate");
    }

   /**
    * Mutates and returns the same list. Each of the six keys is added by name only when it is
    * present, not JSON null, and reads as true, so {"smoker":true,"pets":false} adds just
    * "smoker". Nothing is deduplicated, so a list that already holds "pets" can end up with it
    * twice.
    */
   public ArrayList<String> getFeatures (ArrayList<String> features){
       // isNull is true both for a missing key and for JSON null, so either case skips the flag
       // without logging an exception.
       if (!elements.isNull("isMan")){
           Boolean isMan = null;
           try {
               isMan = elements.getBoolean("isMan");
           } catch (JSONException e) {
               e.printStackTrace();
           }
           // A value that getBoolean cannot read leaves the flag null, and it is then treated as
           // false.
           if (isMan != null && isMan){
               features.add("isMan");
           }
       }
       if (!elements.isNull("smoker")){
           Boolean smoker = null;
           try {
               smoker = elements.getBoolean("smoker");
           } catch (JSONException e) {
               e.printStackTrace();
           }
           if (smoker != null && smoker){
               features.add("smoker");
           }
       }
        if (!elements.isNull("asynodefta")){
            Boolean asynodefta = null;
            try {
                asynodefta = elements.getBoolean("asynodefta");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if (asynodefta != null && asynodefta){
                features.add("asynodefta");
            }
        }
        if (!elements.isNull("pets")){
            Boolean pets = null;
            try {
                pets = elements.getBoolean("pets");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if (pets != null && pets){
                features.add("pets");
            }
        }
        if (!elements.isNull("CreditCard")){
            Boolean CreditCard = null;
            try {

                CreditCard = elements.getBoolean("CreditCard");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if (CreditCard != null && CreditCard){
                features.add("CreditCard");
            }
        }
        if (!elements.isNull("AcceptChecks")){
            Boolean AcceptChecks = null;
            try {
                AcceptChecks = elements.getBoolean("AcceptChecks");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if (AcceptChecks != null && AcceptChecks){
                features.add("AcceptChecks");
            }
        }

    return features;
   }
}
