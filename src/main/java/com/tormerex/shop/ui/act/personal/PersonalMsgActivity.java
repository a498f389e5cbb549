/*
 * Shows and edits the signed-in user's profile: avatar, nickname, sex, birthday, province and
 * city, along with whether a phone and WeChat are bound. Fields are filled from UserEntity values
 * and the stored uid. The province spinner drives the city spinner, and each keeps its chosen name
 * in mProvince or mCity. Photo and WeChat results arrive as EventBus messages: a photo is uploaded
 * at once, while saving fills the shared MyParam map and then calls updateInfo, which reads that
 * map. Successful saves and bindings post an UpdateUserMessage, and initData runs again on restart
 * and after a WeChat binding to redraw the fields.
 */
package com.tormerex.shop.ui.act.personal;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.OnClick;

import com.tormerex.shop.R;
import com.tormerex.shop.common.base.BaseActivity;
import com.tormerex.shop.common.util.ApplyUtil;
import com.tormerex.shop.common.util.ImageUtil;
import com.tormerex.shop.common.util.LogUtil;
import com.tormerex.shop.common.util.SPUtil;
import com.tormerex.shop.common.util.StringsUtil;
import com.tormerex.shop.common.util.ToastUtil;
import com.tormerex.shop.common.util.UriUtil;
import com.tormerex.shop.common.util.address.AddressGetUtil;
import com.tormerex.shop.common.util.address.City;
import com.tormerex.shop.common.util.address.Province;
import com.tormerex.shop.common.util.photo.TakePhotoUtil;
import com.tormerex.shop.common.util.share.WeChatUtil;
import com.tormerex.shop.common.weight.CircleImageView;
import com.tormerex.shop.model.entity.LoginRegisterEntity;
import com.tormerex.shop.model.entity.UserEntity;
import com.tormerex.shop.model.msg.BindWeChatMessage;
import com.tormerex.shop.model.msg.PhotoMessage;
import com.tormerex.shop.model.msg.UpdateUserMessage;
import com.tormerex.shop.model.param.MyParam;
import com.tormerex.shop.net.LoadDialog;
import com.tormerex.shop.net.UpFileAsyncTask;
import com.tormerex.shop.net.http.HttpResultFunc;
import com.tormerex.shop.net.http.RetrofitUtils;
import com.tormerex.shop.net.jk.UpProgressUpdate;
import com.tormerex.shop.net.subscribers.ProSubscriber;
import com.tormerex.shop.ui.dialog.CalendarDialog;

import java.io.File;
import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Describe:个人信息
 */

public class PersonalMsgActivity extends BaseActivity {

    @BindView(R.id.toolbar)
    Toolbar toolbar;
    @BindView(R.id.toolbar_title)
    TextView toolbarTitle;

    @BindView(R.id.personal_msg_image)
    CircleImageView personalMsgImage;
    @BindView(R.id.personal_msg_username)
    EditText personalMsgUsername;
    @BindView(R.id.personal_msg_man)
    RadioButton personalMsgMan;
    @BindView(R.id.personal_msg_women)
    RadioButton personalMsgWomen;
    @BindView(R.id.personal_msg_sex)
    RadioGroup personalMsgSex;
    @BindView(R.id.personal_msg_birthday)
    TextView personalMsgBirthday;
    @BindView(R.id.personal_msg_province)
    Spinner personalMsgProvince;
    @BindView(R.id.personal_msg_city)
    Spinner personalMsgCity;
    @BindView(R.id.personal_msg_uid)
    TextView personalMsgUid;
    @BindView(R.id.personal_msg_update_psd)
    TextView personalMsgUpdatePsd;
    @BindView(R.id.personal_msg_phone)
    TextView personalMsgPhone;
    @BindView(R.id.personal_msg_phone_binder)
    LinearLayout personalMsgPhoneBinder;
    @BindView(R.id.personal_msg_phone_binder_txt)
    TextView personalMsgPhoneBinderTxt;
    @BindView(R.id.personal_msg_weChat)
    TextView personalMsgWeChat;
    @BindView(R.id.personal_msg_weChat_binder)
    LinearLayout personalMsgWeChatBinder;
    @BindView(R.id.personal_msg_weChat_binder_txt)
    TextView personalMsgWeChatBinderTxt;

    /**
     * Adapters over the address lists; mCityArrayAdapter is created on the first province
     * selection and is filled in place after that.
     */
    private ArrayAdapter<Province> mProvinceArrayAdapter;
    private ArrayAdapter<City> mCityArrayAdapter;
    /**
     * provinces is loaded once in initView; cities is replaced on each province selection and is
     * the list the city listener indexes into.
     */
    private ArrayList<Province> provinces;
    private ArrayList<City> cities;

    /**
     * Names of the currently selected province and city, set by the spinner listeners and sent
     * when the profile is saved.
     */
    private String mProvince;
    private String mCity;

    /**
     * Read from UserEntity in initView; the province and city names pick the initial spinner rows
     * and are not changed when the user picks other rows.
     */
    private String mDefaultProvince;
    private String mDefaultCity;
    private String mDefaultThumb;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    protected void setLayout() {
        setContentView(R.layout.activity_personal_msg);
    }

    @Override
    protected void initTitle() {
        initToolbar(toolbar, toolbarTitle, getString(R.string.personal_message));
    }

    @Override
    protected void initView() {
        mDefaultProvince = String.valueOf(UserEntity.getValue("province"));
        mDefaultCity = String.valueOf(UserEntity.getValue("city"));

        mDefaultThumb = String.valueOf(UserEntity.getValue("headimg"));

        provinces = AddressGetUtil.getProvincesInfo(this);
        mProvinceArrayAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, provinces);
        personalMsgProvince.setAdapter(mProvinceArrayAdapter);
        personalMsgProvince.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                LogUtil.d("----------------");

                // Keeps the province name, then loads that province's cities by its ID; after the
                // first time the existing city adapter is cleared and refilled, so the city
                // spinner keeps the same adapter.
                mProvince = provinces.get(position).getProvinceName();

                cities = AddressGetUtil.getCitiesInfo(PersonalMsgActivity.this, provinces.get(position).getID());
                if (mCityArrayAdapter == null) {
                    mCityArrayAdapter = new ArrayAdapter<>(PersonalMsgActivity.this, android.R.layout.simple_list_item_1, cities);
                    personalMsgCity.setAdapter(mCityArrayAdapter);
                } else {
                    mCityArrayAdapter.clear();
                    mCityArrayAdapter.addAll(cities);
                    mCityArrayAdapter.notifyDataSetChanged();
                }
                // Selects the stored default city in the new list, or the first city if it is not
                // there, even when the user has picked a different province.
                initCity();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // Runs after the province listener is attached, so the row it selects is handled by that
        // listener, which loads its cities.
        initProvince();

        personalMsgCity.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Indexes the current cities list, which the province listener replaces before it
                // updates the city adapter.
                mCity = cities.get(position).getCityName();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

    @Override
    protected void initData() {
        // A bound phone is shown masked by phoneEncode and its binder row is made unclickable;
        // with no phone the row stays clickable and opens the binding screen.
        if (!StringsUtil.isEmpty(String.valueOf(UserEntity.getValue("tel")))) {
            personalMsgPhone.setText(String.format(getResources().getString(R.string.phone_info),
                    StringsUtil.phoneEncode(String.valueOf(UserEntity.getValue("tel")))));
            personalMsgPhoneBinderTxt.setText(R.string.already_binder);
            personalMsgPhoneBinderTxt.setTextColor(getResources().getColor(R.color.color_515151));
            personalMsgPhoneBinder.setClickable(false);
        } else {
            personalMsgPhone.setText(String.format(getResources().getString(R.string.phone_info), ""));
            personalMsgPhoneBinderTxt.setText(R.string.no_binder);
            personalMsgPhoneBinderTxt.setTextColor(getResources().getColor(R.color.colorAccent));
            personalMsgPhoneBinder.setClickable(true);
        }

        // The WeChat line is formatted with an empty value in both branches; only the binder text,
        // colour and clickability depend on whether a unionid is stored.
        if (!StringsUtil.isEmpty(String.valueOf(UserEntity.getValue("unionid")))) {
            personalMsgWeChat.setText(String.format(getResources().getString(R.string.weChat_info), ""));
            personalMsgWeChatBinderTxt.setText(R.string.already_binder);
            personalMsgWeChatBinderTxt.setTextColor(getResources().getColor(R.color.color_515151));
            personalMsgWeChatBinder.setClickable(false);
        } else {
            personalMsgWeChat.setText(String.format(getResources().getString(R.string.weChat_info), ""));
            personalMsgWeChatBinderTxt.setText(R.string.no_binder);
            personalMsgWeChatBinderTxt.setTextColor(getResources().getColor(R.color.colorAccent));
            personalMsgWeChatBinder.setClickable(true);
        }


        String sexStr = String.valueOf(UserEntity.getValue("sex"));
        // "0" checks the man button and "1" the woman button; any other value falls back to man,
        // so one button is always checked for the save handler.
        if (TextUtils.equals("0", sexStr)) {
            personalMsgMan.setChecked(true);
        } else if (TextUtils.equals("1", sexStr)) {
            personalMsgWomen.setChecked(true);
        } else {
            personalMsgMan.setChecked(true);
        }

        // The uid is read from SPUtil with an empty default, not from UserEntity like the other
        // fields.
        personalMsgUid.setText(String.valueOf(SPUtil.get(this, "uid", "")));
        personalMsgUsername.setText(String.valueOf(UserEntity.getValue("nickname")));
        ImageUtil.glideLoadImage(String.valueOf(UserEntity.getValue("headimg")), personalMsgImage, this);
        // The stored birthday is shown through StringsUtil.timeFormat; a date picked later is
        // written straight into this view instead.
        personalMsgBirthday.setText(StringsUtil.timeFormat(String.valueOf(UserEntity.getValue("birthday"))));
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Redraws the phone, WeChat, sex, name, avatar and birthday views when the screen comes
        // back to the front, which also overwrites unsaved edits in those views; the province and
        // city selections are left as they are.
        initData();
    }

    /**
     * Selects the row whose toString equals the stored province name; an empty name selects row 0,
     * and a name not in the list leaves the spinner's selection as it was.
     */
    private void initProvince() {
        if (StringsUtil.isEmpty(mDefaultProvince)) {
            personalMsgProvince.setSelection(0);
            return;
        }
        for (int i = 0; i < provinces.size(); i++) {
            if (mDefaultProvince.equals(String.valueOf(provinces.get(i)))) {
                personalMsgProvince.setSelection(i);
                return;
            }
        }

    }

    /**
     * Compares the stored city name with each City's toString; for example, if it equals the text
     * of the third entry, row 2 is selected.
     */
    private void initCity() {
        if (StringsUtil.isEmpty(mDefaultCity)) {
            personalMsgCity.setSelection(0);
            return;
        }
        // The first city is selected when the stored name is absent from the new list.
        boolean noMatch = true;
        for (int i = 0; i < cities.size(); i++) {
            if (mDefaultCity.equals(String.valueOf(cities.get(i)))) {
                noMatch = false;
                personalMsgCity.setSelection(i);
                break;
            }
        }
        if (noMatch) {
            personalMsgCity.setSelection(0);
        }
    }

    @OnClick({R.id.personal_msg_thumb, R.id.personal_msg_birthday, R.id.personal_msg_login_password,
            R.id.personal_msg_phone_binder, R.id.save_button, R.id.personal_msg_weChat_binder,R.id.personal_msg_pay_password})
    public void onViewClicked(View view) {
        switch (view.getId()) {
            case R.id.personal_msg_thumb:
                TakePhotoUtil.takePhoto(this, true, 300, 300);
                break;
            case R.id.personal_msg_birthday:
                // The current birthday text seeds the dialog; the picked date is written as
                // year/month/day with no zero padding, so 1990, 5, 3 gives "1990/5/3", and that
                // text is what save sends.
                CalendarDialog.showCalendarDialog(this, personalMsgBirthday.getText().toString().trim(), (year, month, dayOfMonth) -> personalMsgBirthday.setText(year + "/" + month + "/" + dayOfMonth));
                break;
            case R.id.personal_msg_login_password:
                startActivity(new Intent(getApplicationContext(), UpdateLoginPsdActivity.class));
                break;
            case R.id.personal_msg_pay_password:
                // The pay password screen sends its SMS code to the stored phone, so it opens only
                // once a phone is bound.
                if (TextUtils.isEmpty(String.valueOf(UserEntity.getValue("tel")))) {
                    ToastUtil.showDefaultToast(this, "请先绑定手机号!");
                } else {
                    startActivity(new Intent(getApplicationContext(), PsyPsdCodeActivity.class));
                }
                break;
            case R.id.personal_msg_phone_binder:
                startActivity(new Intent(getApplicationContext(), BindPhoneActivity.class));
                break;
            case R.id.personal_msg_weChat_binder:
                // The auth request is sent only when the WeChat check passes; the binding itself
                // is finished in bindWeChatEvent when a BindWeChatMessage arrives.
                if (ApplyUtil.checkWeChat(this)) {
                    WeChatUtil.sendAuthReq(this, "binder_req");
                } else {
                    ToastUtil.showDefaultToast(this, "您尚未安装微信");
                }
                break;
            case R.id.save_button: {
                String nicknameStr = personalMsgUsername.getText().toString().trim();
                // Reads the label of the checked sex button; this depends on initData having
                // checked one, because with none checked there is no view to read.
                String sexStr = ((RadioButton) findViewById(personalMsgSex.getCheckedRadioButtonId())).getText().toString().trim();
                String birthdayStr = personalMsgBirthday.getText().toString().trim();
                // Blocks saving while either spinner shows the "请选择" entry.
                if (TextUtils.equals("请选择", mProvince) || TextUtils.equals("请选择", mCity)) {
                    ToastUtil.showDefaultToast(this, "请选择省份和城市");
                    return;
                }
                // The sex label is mapped back to "0" for 男 and "1" otherwise. The avatar URL is
                // sent from mDefaultThumb, which is replaced after an upload.
                MyParam.setArrayMap(true,
                        "nickname", nicknameStr, "sex", TextUtils.equals("男", sexStr) ? "0" : "1", "birthday",
                        birthdayStr, "province", mProvince, "city", mCity, "headimg", mDefaultThumb);
                // updateInfo must run after setArrayMap, because it reads the shared map when it
                // builds the request.
                updateInfo();
                break;
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void getPhoto(PhotoMessage photoMessage) {
        // Each PhotoMessage starts an upload at once; the new URL is sent to the server only on
        // the next save. A PhotoMessage without a uri means no photo was chosen.
        if (photoMessage.getUri() != null) {
            // The uri is turned into a file path before the upload starts.
            uploadPhoto(new File(UriUtil.getRealFilePath(this, photoMessage.getUri())));
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void bindWeChatEvent(BindWeChatMessage message) {

        // Fills the shared parameter map with the WeChat ids just before the bindopenid request
        // reads it.
        MyParam.setArrayMap(true, "openid", message.getOpenid(), "unionid", message.getUnionid());
        final LoadDialog loadDialog = new LoadDialog(PersonalMsgActivity.this, false);
        loadDialog.showProgress("账号绑定中...");

        RetrofitUtils.getInstance().doHttp(new HttpResultFunc<>(new ProSubscriber<LoginRegisterEntity>(this, false, false) {
            @Override
            public void _onError() {
                loadDialog.dismissProgress();
            }

            @Override
            public void onNext(LoginRegisterEntity o) {
                // Posts the update notice, then after 1000 ms redraws the fields with initData and
                // closes the dialog, so the binder rows show the user values as they stand at that
                // moment.
                EventBus.getDefault().post(new UpdateUserMessage(111));
                new Handler().postDelayed(() -> {
                    initData();
                    loadDialog.dismissProgress();
                }, 1000);
            }
        }, "bindopenid", MyParam.getArrayMap()));
    }

    private void updateInfo() {
        // Sends the map built by the save handler to updinfo; on success it shows the server
        // message stored under network_message and posts an UpdateUserMessage.
        RetrofitUtils.getInstance().doHttp(new HttpResultFunc<>(new ProSubscriber<String>(this) {

            @Override
            public void _onError() {

            }

            @Override
            public void onNext(String o) {
                ToastUtil.showDefaultToast(PersonalMsgActivity.this,
                        String.valueOf(SPUtil.get(PersonalMsgActivity.this, "network_message", "")));
                EventBus.getDefault().post(new UpdateUserMessage(111));
            }
        }, "updinfo", MyParam.getArrayMap()));
    }

    /**
     * The load dialog is shown in begin and dismissed on both success and error; on success the
     * returned URL replaces mDefaultThumb and is loaded into the avatar view.
     */
    private void uploadPhoto(File file) {
        final LoadDialog loadDialog = new LoadDialog(this, false);
        UpFileAsyncTask upFileAsyncTask = new UpFileAsyncTask(this, new UpProgressUpdate() {
            @Override
            public void begin() {
                loadDialog.showProgress("上传中...");
            }

            @Override
            public void success(String url, boolean result) {
                loadDialog.dismissProgress();
                ToastUtil.showDefaultToast(PersonalMsgActivity.this, "头像上传成功");
                mDefaultThumb = url;
                ImageUtil.glideLoadImage(mDefaultThumb, personalMsgImage, PersonalMsgActivity.this);
            }

            @Override
            public void error(String message) {
                loadDialog.dismissProgress();
            }
        });
        upFileAsyncTask.execute(file);
    }
}
