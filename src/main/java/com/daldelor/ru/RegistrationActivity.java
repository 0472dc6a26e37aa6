/*
 * Collects a new user's registration form and sends it to the server through ServicesLogin. Three
 * spinners form a cascade: onCreate loads countries, picking a country loads its regions through
 * countrySelected, and picking a region loads its cities through regionSelected. Each level resets
 * the levels below it before it loads. The chosen names are kept in countryName, regionName and
 * cityName, and RegistrationFormSubmit reads them together with the text fields and the month
 * picked in a separate spinner. A captcha image is fetched on start and again on request, and a
 * successful reply opens MainActivity in a fresh task.
 */
package com.daldelor.ru;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.daldelor.ru.model.Auth;
import com.daldelor.ru.model.Country;
import com.daldelor.ru.services.ServicesCountry;
import com.daldelor.ru.services.ServicesLogin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RegistrationActivity extends AppCompatActivity {

    private Spinner inputCountry;
    private Spinner inputRegion;
    private Spinner inputCity;


    /**
     * Each adapter is backed by the names list below it, so add and clear on an adapter also
     * change that list; after every reset, index 0 holds a prompt string.
     */
    ArrayAdapter<String> adapterCountry;
    ArrayAdapter<String> adapterRegion;
    ArrayAdapter<String> adapterCity;

    ArrayList<String> namesCountry = new ArrayList<String>();
    ArrayList<String> namesRegion = new ArrayList<String>();
    ArrayList<String> namesCity = new ArrayList<String>();

    /**
     * Base address for the captcha download; onCreate and reCaptcha append "captcha.php" to it.
     */
    String BASE_API_URL = "https://app.example/api/";

    ServicesCountry servicesCountry;
    ServicesLogin servicesLogin;
    ProgressDialog progressDialog;
    /**
     * Current selections of the cascade. A reset sets them to an empty string, and the reply
     * callbacks compare against them to tell whether a reply still matches the current choice.
     */
    private String countryName;
    private String regionName;
    private String cityName;
    private int sex;
    private RadioButton inputPol;

    private DatePicker mDatePicker;
    private String inputMonth;

    /**
     * Dialog id handled by onCreateDialog. myYear, myMonth and myDay seed the date picker and are
     * overwritten by each date the user sets.
     */
    int DIALOG_DATE = 2;
    int myYear = 2011;
    int myMonth = 2;
    int myDay = 3;
    EditText birthday;

    /**
     * Stores the picked date and writes it into birthday as DD-MM-YYYY, padding day and month with
     * a leading zero. The picker's month is 0-based, so it is raised by one: 5 March 2011 arrives
     * as (2011, 2, 5) and is shown as "05-03-2011".
     */
    DatePickerDialog.OnDateSetListener myCallBack = new DatePickerDialog.OnDateSetListener() {
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            myYear = year;
            myMonth = monthOfYear+1;
            myDay = dayOfMonth;
            String inputYear = Integer.toString(myYear);
            String inputDay = Integer.toString(myDay);
            if(myDay <= 9){
                inputDay = "0"+inputDay;
            }
            // This local variable hides the inputMonth field, so setting a date here does not
            // change the month that the month spinner chose.
            String inputMonth = Integer.toString(myMonth);
            if(myMonth <= 9){
                inputMonth = "0"+inputMonth;
            }
            birthday.setText(inputDay+"-"+inputMonth+"-"+inputYear);
        }
    };

    ArrayList<String> dateMonth = new ArrayList<String>();

    /**
     * The first call builds the dialog through onCreateDialog, and later calls reuse that dialog,
     * so the stored date seeds it only when it is created.
     */
    public void setDate(View v) {
        showDialog(DIALOG_DATE);
    }

    protected Dialog onCreateDialog(int id) {
        if (id == DIALOG_DATE) {
            return new DatePickerDialog(this, myCallBack, myYear, myMonth, myDay);
        }
        return super.onCreateDialog(id);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_registration);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);

        // Position 0 is a placeholder, so each month's position equals its calendar number:
        // position 3 is the third month.
        dateMonth.add("Месяц");
        dateMonth.add("Январь");
        dateMonth.add("Февраль");
        dateMonth.add("Март");
        dateMonth.add("Апрель");
        dateMonth.add("Май");
        dateMonth.add("Июнь");
        dateMonth.add("Июль");
        dateMonth.add("Август");
        dateMonth.add("Сентябрь");
        dateMonth.add("Октябрь");
        dateMonth.add("Ноябрь");
        dateMonth.add("Декабрь");
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, dateMonth);
        adapter.setDropDownViewResource(R.layout.select_type);
        Spinner spinner = findViewById(R.id.dateMonth);
        spinner.setAdapter(adapter);
        spinner.setSelection(0);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Turns the position into a two-digit month string: position 3 gives "03" and 11
                // gives "11", while the placeholder at 0 gives "00".
                if(position < 10){
                    inputMonth  = Integer.toString(position);
                    inputMonth  = "0"+inputMonth;
                }else{
                    inputMonth  = Integer.toString(position);
                }
            }
            public void onNothingSelected(AdapterView<?> arg0) { }
        });

        // Starts the download of the captcha image into captchaImage; reCaptcha repeats this with
        // a new task.
        DownloadImageTask captchaTask = new DownloadImageTask(findViewById(R.id.captchaImage));
        captchaTask.execute(BASE_API_URL+"captcha.php");

        birthday = findViewById(R.id.birthday);

        progressDialog = new ProgressDialog(this);
        progressDialog.setCancelable(true);

        inputCountry = findViewById(R.id.inputCountry);
        inputRegion = findViewById(R.id.inputRegion);
        inputCity = findViewById(R.id.inputCity);

        EditText inputCaptcha = findViewById(R.id.inputCaptcha);
        // The captcha field opens a numeric keyboard.
        inputCaptcha.setInputType(InputType.TYPE_CLASS_NUMBER);

        adapterCountry = new ArrayAdapter<String>(this, R.layout.select_type, namesCountry);
        inputCountry.setAdapter(adapterCountry);

        adapterRegion = new ArrayAdapter<String>(this, R.layout.select_type, namesRegion);
        inputRegion.setAdapter(adapterRegion);

        adapterCity = new ArrayAdapter<String>(this, R.layout.select_type, namesCity);
        inputCity.setAdapter(adapterCity);

        // проваливаемся по выбранному пункту
        inputCountry.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View itemSelected, int selectedItemPosition, long selectedId) {
                String selectedItem = parent.getItemAtPosition(selectedItemPosition).toString();
                // Position 0 is the prompt entry, so choosing it starts no lookup and keeps
                // whatever was selected before.
                if(selectedItemPosition == 0){
                    return;
                }
                countrySelected(selectedItem);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
                alert("Необходимо выбрать страну");
            }
        });

        inputRegion.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View itemSelected, int selectedItemPosition, long selectedId) {
                String selectedItem = parent.getItemAtPosition(selectedItemPosition).toString();
                if(selectedItemPosition == 0){
                    return;
                }
                regionSelected(selectedItem);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
                alert("Необходимо выбрать регион");
            }
        });

        inputCity.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View itemSelected, int selectedItemPosition, long selectedId) {
                String selectedItem = parent.getItemAtPosition(selectedItemPosition).toString();
                if(selectedItemPosition == 0){
                    return;
                }
                citySelected(selectedItem);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
                alert("Необходимо выбрать город");
            }
        });

        // Each list starts with its prompt, which is why the item listeners skip position 0.
        adapterCountry.add(getString(R.string.reg_change_country));
        adapterRegion.add(getString(R.string.reg_change_region));
        adapterCity.add(getString(R.string.reg_change_city));

        servicesCountry = new ServicesCountry(this);
        servicesCountry.getCountry(new ServicesCountry.onReceivedCountry() {
            @Override
            public void onReceivedCountry(Country listCountry) {
                // An error is shown, but the reply is still read, so any countries it carries are
                // added after the prompt.
                if(!listCountry.getErrorMessage().isEmpty()){
                    alert(listCountry.getErrorMessage());
                }
                JSONArray countrys = listCountry.getCountries();
                for(int i=0;i<countrys.length();i++){
                    try {
                        // An entry without a string "name" is logged and skipped, and the loop
                        // goes on with the remaining entries.
                        String nameCountry = countrys.getJSONObject(i).getString("name");
                        adapterCountry.add(nameCountry);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });

    }

    /**
     * The up arrow enabled in onCreate closes this screen instead of navigating to a parent
     * activity.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    public void RegistrationFormSubmit(View view) {
        EditText inputLogin = findViewById(R.id.inputLogin);
        EditText inputEmail = findViewById(R.id.inputEmail);
        EditText password = findViewById(R.id.inputPassword);
        EditText confirm = findViewById(R.id.inputConfirm);
        RadioGroup inputSex = findViewById(R.id.inputSex);
        // The checked radio button is looked up again on each submit, and its label decides the
        // pol value below.
        inputPol = findViewById(inputSex.getCheckedRadioButtonId());
        EditText captcha = findViewById(R.id.inputCaptcha);

        birthday = findViewById(R.id.birthday);

        EditText dateDay = findViewById(R.id.dateDay);
        EditText dateYear = findViewById(R.id.dateYear);

        // The values are gathered in a map and wrapped as a JSONObject. The birthday combines the
        // day and year fields with the two-digit month from the month spinner: day "05", month
        // "03" and year "1990" give "05-03-1990".
        Map<String, String> params = new HashMap<String, String>();
        params.put("login", inputLogin.getText().toString());
        params.put("email", inputEmail.getText().toString());
        params.put("password", password.getText().toString());
        params.put("confirm", confirm.getText().toString());
        params.put("country", countryName);
        params.put("region", regionName);
        params.put("city", cityName);
        // pol is "1" only when the checked button's label equals this exact text, and "0" for any
        // other label.
        String pol = inputPol.getText().toString().equals("Мужской") ? "1" : "0";
        params.put("pol", pol);
        params.put("captcha", captcha.getText().toString());
        params.put("birthday", dateDay.getText().toString()+"-"+inputMonth+"-"+dateYear.getText().toString());

        JSONObject formRegistr = new JSONObject(params);

        progressDialog.setMessage(getString(R.string.auth_process_register));
        // The progress dialog stays up until the reply arrives and calls hideDialog.
        showDialog();

        servicesLogin = new ServicesLogin(this);
        servicesLogin.getRegistration(formRegistr, new ServicesLogin.onReceivedReg() {
            @Override
            public void onReceivedReg(Auth dataAuth) {
                hideDialog();
                // On success the new MainActivity replaces the whole task, so Back does not return
                // to this form. An error message carried in the same reply is still shown
                // afterwards.
                if(dataAuth.getRegistered().equals("yes")){
                    Intent authMain = new Intent(RegistrationActivity.this, MainActivity.class);
                    authMain.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    authMain.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(authMain);
                }

                if(!dataAuth.getErrorMessage().isEmpty()){
                    alert(dataAuth.getErrorMessage());
                }
            }
        });

    }

    // регион по стране
    public void countrySelected(String itemSelected){
        countryName = itemSelected;

        // This must run before the request so that regions from the previous country are not mixed
        // into the new list; a reply for a country no longer chosen is dropped.
        clearRegion();

        servicesCountry.getRegion(countryName, new ServicesCountry.onReceivedRegion() {
            @Override
            public void onReceivedRegion(Country listCountry) {
                if(!itemSelected.equals(countryName)){
                    return;
                }
                if(!listCountry.getErrorMessage().isEmpty()){
                    alert(listCountry.getErrorMessage());
                }
                JSONArray regions = listCountry.getRegions();
                for(int i=0;i<regions.length();i++){
                    try {
                        String nameRegion = regions.getJSONObject(i).getString("name");
                        adapterRegion.add(nameRegion);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                // The region spinner, hidden by clearRegion, becomes visible only when a reply for
                // the current country arrives, even an empty one or one with an error.
                inputRegion.setVisibility(View.VISIBLE);
            }
        });

    }

    // город по региону
    public void regionSelected(String itemSelected){
        regionName = itemSelected;

        // Same pattern one level down: clearCity empties and hides the city spinner, the request
        // carries both country and region, and a reply is kept only while regionName still equals
        // the region it was requested for.
        clearCity();

        servicesCountry.getCity(countryName, regionName, new ServicesCountry.onReceivedCity() {
            @Override
            public void onReceivedCity(Country listCountry) {
                if(!itemSelected.equals(regionName)){
                    return;
                }
                if(!listCountry.getErrorMessage().isEmpty()){
                    alert(listCountry.getErrorMessage());
                }
                JSONArray citys = listCountry.getCitys();
                for(int i=0;i<citys.length();i++){
                    try {
                        String nameCity = citys.getJSONObject(i).getString("name");
                        adapterCity.add(nameCity);
                    } catch (JSONException e) {
                       e.printStackTrace();
                    }
                }
                inputCity.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Each call starts a separate DownloadImageTask that targets the same captcha view.
     */
    public void reCaptcha(View view){
        DownloadImageTask captchaTask = new DownloadImageTask(findViewById(R.id.captchaImage));
        captchaTask.execute(BASE_API_URL+"captcha.php");
    }

    public void citySelected(String itemSelected){
        cityName = itemSelected;
    }

    /**
     * Resets all three levels to just their prompts. Unlike clearRegion, it also drops the loaded
     * countries, which are not requested again here, and it leaves spinner visibility unchanged.
     */
    public void clearAll(View view){

        countryName = "";
        adapterCountry.clear ();
        adapterCountry.add(getString(R.string.reg_change_country));

        regionName = "";
        adapterRegion.clear ();
        adapterRegion.add(getString(R.string.reg_change_region));

        cityName = "";
        adapterCity.clear ();
        adapterCity.add(getString(R.string.reg_change_city));

    }

    /**
     * Clearing the region also clears the city, since the cities belong to the old region; both
     * dependent spinners stay hidden until new data arrives.
     */
    public void clearRegion(){
        regionName = "";
        adapterRegion.clear ();
        adapterRegion.add(getString(R.string.reg_change_region));
        inputRegion.setVisibility(View.GONE);
        clearCity();
    }

    public void policyUses(View view){
        // Opens PolicyAccept and passes the agreement page address as the "action_url" extra.
        String url = getString(R.string.app_url_address) +"/pages/sogl.php";
        Intent intent = new Intent(this, PolicyAccept.class);
        intent.putExtra("action_url", url);
        startActivity(intent);
    }

    public void clearCity(){
        cityName = "";
        adapterCity.clear ();
        adapterCity.add(getString(R.string.reg_change_city));
        inputCity.setVisibility(View.GONE);
    }

    /**
     * Shows a short toast; server errors and the spinners' "nothing selected" prompts all go
     * through here.
     */
    public void alert(String message){
        Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Goes through onBackPressed, which in this class only finishes the activity.
     */
    public void closeActivity(View view){
        onBackPressed();
    }

    public void onBackPressed(){
        this.finish();
    }

    private String NotificationToken;

    // helpers
    private void showDialog() {
        // This no-argument showDialog is separate from Activity.showDialog(int) used by setDate.
        // The isShowing checks let both helpers be called again without effect, for example when a
        // reply arrives after the user cancelled the dialog.
        if (!progressDialog.isShowing())
            progressDialog.show();
    }

    private void hideDialog() {
        if (progressDialog.isShowing())
            progressDialog.dismiss();
    }

}
