/*
 * Drives the app's real screens through AppDriver and checks the results both on screen (toasts,
 * texts, the next Activity, isFinishing) and in stored state: preferences, MyApplication.isLogin
 * and HttpConfigs.getToken. The helpers open the My tab, wait for the SMS code of a phone, make a
 * wrong code, and check a password directly against the VerifyAccount endpoint. Each test starts
 * from launchToMain, either signed out or with the given credentials.
 */
package com.welretra.taojibijiashenqi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.support.v4.app.FragmentTabHost;
import android.widget.TextView;

import com.welretra.taojibijiashenqi.http.HttpConfigs;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.Callable;

/** Sign in, register, forgotten password, change password and sign out (J2-J6), from the main screen. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    /** My tab, then its settings row: the sign-in screen when signed out, Settings when signed in. */
    private static Activity openSettingsRow(Activity main, String next) {
        ((FragmentTabHost) main.findViewById(android.R.id.tabhost)).setCurrentTab(3);
        // Lets the tab switch finish before the settings row is clicked.
        AppDriver.idle();
        AppDriver.click(main, R.id.arrow_myinfo_settings_title);
        return AppDriver.next(next);
    }

    /** The name that the My tab of this main screen shows. */
    private static String myTabName(Activity main) {
        ((FragmentTabHost) main.findViewById(android.R.id.tabhost)).setCurrentTab(3);
        AppDriver.settle();
        return AppDriver.text(main, R.id.uname);
    }

    /**
     * Waits until LastSmsCode for the phone holds a usable code that differs from before, then
     * reads it again. An empty value and the text "null" both count as no code yet. Passing a
     * previous code lets a test skip one left over from registration.
     */
    private static String code(final String phone, final String before) {
        AppDriver.await("an SMS code for " + phone, new Callable<Boolean>() {
            public Boolean call() {
                String code = AppDriver.stub("LastSmsCode", "phone", phone).optString("code");
                return !code.isEmpty() && !"null".equals(code) && !code.equals(before);
            }
        });
        return AppDriver.stub("LastSmsCode", "phone", phone).optString("code");
    }

    private static String wrong(String code) {
        // Changes only the sixth character: a 0 becomes 1 and anything else becomes 0, so 123450
        // becomes 123451 and 123456 becomes 123450. Codes therefore need at least six characters.
        return code.substring(0, 5) + (code.charAt(5) == '0' ? '1' : '0');
    }

    private static boolean signsIn(String phone, String password) {
        // Checks credentials on the server directly, without the app. The result is true only when
        // ResultCode is "1000".
        return "1000".equals(AppDriver.post("/StoreServer/Store/VerifyAccount",
                "username", phone, "password", password).optString("ResultCode"));
    }

    @Test
    public void signInRefusesEmptyNameAndWrongPasswordThenStoresTheAccount() throws Exception {
        Activity main = AppDriver.launchToMain(null, null);
        Activity login = openSettingsRow(main, "LoginActivity_");
        // Each press checks one more field: an empty name, then an empty password, then the
        // server's refusal of a wrong password. After all three the app must still be signed out.
        AppDriver.click(login, R.id.btn_login);
        AppDriver.awaitToast(login.getString(R.string.login_username_null));
        AppDriver.type(login, R.id.et_login_username, "13800000000");
        AppDriver.click(login, R.id.btn_login);
        AppDriver.awaitToast(login.getString(R.string.login_pwd_null));
        AppDriver.type(login, R.id.et_login_pwd, "654321");
        AppDriver.click(login, R.id.btn_login);
        AppDriver.awaitToast("用户名或密码错误");
        assertFalse(MyApplication.getInstance().isLogin(login));

        AppDriver.type(login, R.id.et_login_pwd, "123456");
        AppDriver.click(login, R.id.btn_login);
        // The right password opens a new main screen and closes the sign-in screen.
        Activity signedIn = AppDriver.next("MainActivity_");
        assertTrue(login.isFinishing());
        assertTrue(MyApplication.getInstance().isLogin(signedIn));
        assertEquals("13800000000", AppDriver.prefs().getStringValue("username"));
        assertEquals("123456", AppDriver.prefs().getStringValue("password"));
        JSONObject shop = new JSONObject(AppDriver.prefs().getStringValue("shopInfo"));
        // The stored shopInfo JSON must agree with the separately stored storeid and with the
        // token HttpConfigs holds.
        assertEquals(shop.getString("storeMasterId"), AppDriver.prefs().getStringValue("storeid"));
        assertEquals(shop.getString("token"), HttpConfigs.getToken(signedIn));
        assertEquals("测试用户", myTabName(signedIn));
    }

    @Test
    public void registerWithTheSmsCodeSignsInAndTheNextStartSignsInByItself() {
        Activity main = AppDriver.launchToMain(null, null);
        AppDriver.click(openSettingsRow(main, "LoginActivity_"), R.id.tv_login_register);
        final Activity register = AppDriver.next("RegisterActivity_");
        final TextView getCode = (TextView) register.findViewById(R.id.tv_register_get_code);
        // a number the server refuses gets no code and leaves the button as it was
        AppDriver.type(register, R.id.et_register_phone, "12345");
        AppDriver.click(getCode);
        AppDriver.awaitToast("请输入正确的手机号码");
        // Still enabled, so no countdown has started.
        assertTrue(getCode.isEnabled());

        // The last 8 digits of nanoTime/1000 give a phone number that is new on each run; for
        // example, 12345 gives 13700012345.
        String phone = String.format("137%08d", System.nanoTime() / 1000 % 100000000L);
        AppDriver.type(register, R.id.et_register_phone, phone);
        AppDriver.click(getCode);
        String code = code(phone, null);
        // Once a code has been sent, the button is disabled and shows the countdown.
        AppDriver.await("the countdown", new Callable<Boolean>() {
            public Boolean call() {
                return !getCode.isEnabled() && getCode.getText().toString().endsWith("秒后重新获取");
            }
        });
        AppDriver.type(register, R.id.et_register_password, "abc123");
        AppDriver.click(register, R.id.btn_register_open_shop);
        // An empty code and then a wrong code are refused before the right code registers the
        // account.
        AppDriver.awaitToast(register.getString(R.string.register_code_null));
        AppDriver.type(register, R.id.et_register_code, wrong(code));
        AppDriver.click(register, R.id.btn_register_open_shop);
        AppDriver.awaitToast("验证码错误");

        AppDriver.type(register, R.id.et_register_code, code);
        AppDriver.click(register, R.id.btn_register_open_shop);
        AppDriver.awaitToast("注册成功");
        Activity signedIn = AppDriver.next("MainActivity_");
        assertTrue(register.isFinishing());
        assertTrue(MyApplication.getInstance().isLogin(signedIn));
        assertEquals(phone, AppDriver.prefs().getStringValue("username"));
        assertEquals("abc123", AppDriver.prefs().getStringValue("password"));
        assertEquals(phone, myTabName(signedIn));

        // second start: the saved account signs in again and gets a new token
        String token = HttpConfigs.getToken(signedIn);
        // Only the login flag is turned off. The relaunch must still sign in from the stored
        // account.
        MyApplication.getInstance().setLogin(signedIn, false);
        AppDriver.launch();
        Activity again = AppDriver.next("MainActivity_");
        assertTrue(MyApplication.getInstance().isLogin(again));
        // A different, non-empty token shows that a new sign-in took place rather than the old
        // session being reused.
        assertNotEquals(token, HttpConfigs.getToken(again));
        assertFalse(HttpConfigs.getToken(again).isEmpty());
    }

    @Test
    public void forgottenPasswordIsResetWithTheSmsCode() {
        String phone = AppDriver.newAccount();
        // The registration code is kept so that code() waits for the newer code sent for the
        // reset.
        String registerCode = AppDriver.stub("LastSmsCode", "phone", phone).optString("code");
        Activity main = AppDriver.launchToMain(null, null);
        Activity login = openSettingsRow(main, "LoginActivity_");
        // With only part of a number typed, the link shows the login_forget_pwd_null toast and
        // stays on the sign-in screen.
        AppDriver.type(login, R.id.et_login_username, "1380000");
        AppDriver.click(login, R.id.tv_login_forget_pwd);
        AppDriver.awaitToast(login.getString(R.string.login_forget_pwd_null));
        AppDriver.type(login, R.id.et_login_username, phone);
        AppDriver.click(login, R.id.tv_login_forget_pwd);
        Activity forget = AppDriver.next("ForgetPwdActivity_");
        // The phone number carries over to the forgotten-password screen.
        assertEquals(phone, ((TextView) forget.findViewById(R.id.tv_phone)).getText().toString());
        String code = code(phone, registerCode);
        AppDriver.type(forget, R.id.et_smscode, wrong(code));
        AppDriver.click(forget, R.id.btn_next);
        AppDriver.awaitToast("验证码错误");
        AppDriver.type(forget, R.id.et_smscode, code);
        AppDriver.click(forget, R.id.btn_next);

        Activity reset = AppDriver.next("ResetPwaActivity_");
        // Four characters get the resetpwd_pwd toast, and 54321 against 12345 gets
        // resetpwd_pwd_same_null, before the matching 54321 is accepted.
        AppDriver.type(reset, R.id.et_resetpwd_pwd, "1234");
        AppDriver.type(reset, R.id.et_resetpwd_pwd2, "1234");
        AppDriver.click(reset, R.id.btn_resetpwd);
        AppDriver.awaitToast(reset.getString(R.string.resetpwd_pwd));
        AppDriver.type(reset, R.id.et_resetpwd_pwd2, "12345");
        AppDriver.type(reset, R.id.et_resetpwd_pwd, "54321");
        AppDriver.click(reset, R.id.btn_resetpwd);
        AppDriver.awaitToast(reset.getString(R.string.resetpwd_pwd_same_null));
        AppDriver.type(reset, R.id.et_resetpwd_pwd2, "54321");
        AppDriver.click(reset, R.id.btn_resetpwd);
        AppDriver.awaitToast("密码重置成功，请重新登录");
        Activity back = AppDriver.next("MainActivity_");
        assertTrue(reset.isFinishing());
        // After a reset the app is signed out. On the server the old password fails and the new
        // one works.
        assertFalse(MyApplication.getInstance().isLogin(back));
        assertFalse(signsIn(phone, "123456"));
        assertTrue(signsIn(phone, "54321"));
    }

    @Test
    public void passwordIsChangedFromSettingsAfterTheServerChecksTheOldOne() {
        // a five-character password (as the reset screen allows) can still be changed
        String phone = AppDriver.newAccount();
        // Sends an SMS code with smstype 2 and uses it to set 12345 through the server, without
        // going through the app screens.
        AppDriver.post("/SmsServer/SMS/SendSmsCode", "phonenumber", phone, "smstype", "2");
        AppDriver.post("/StoreServer/StoreSet/ResetPassword", "phonenumber", phone, "newPassword", "12345",
                "RndCode", AppDriver.stub("LastSmsCode", "phone", phone).optString("code"));
        Activity main = AppDriver.launchToMain(phone, "12345");
        assertTrue(MyApplication.getInstance().isLogin(main));
        AppDriver.click(openSettingsRow(main, "SettingsActivity_"), R.id.arrow_myinfo_modify_pwd);
        Activity modify = AppDriver.next("ModifyPwdActivity_");
        AppDriver.type(modify, R.id.et_modifypwd_oldpwd, "12345");
        AppDriver.type(modify, R.id.et_modifypwd_newpwd1, "654321");
        AppDriver.type(modify, R.id.et_modifypwd_newpwd2, "654322");
        // Mismatched new passwords are caught on the screen. Then an old password of 54321 is
        // refused with the server's toast.
        AppDriver.click(modify, R.id.btn_modifypwd);
        AppDriver.awaitToast(modify.getString(R.string.modifypwd_newpwd_same_null));
        AppDriver.type(modify, R.id.et_modifypwd_oldpwd, "54321");
        AppDriver.type(modify, R.id.et_modifypwd_newpwd2, "654321");
        AppDriver.click(modify, R.id.btn_modifypwd);
        AppDriver.awaitToast("原密码错误");

        AppDriver.type(modify, R.id.et_modifypwd_oldpwd, "12345");
        AppDriver.click(modify, R.id.btn_modifypwd);
        // With the right old password the change succeeds and signs the user out, as the checks
        // below confirm.
        AppDriver.awaitToast("密码修改成功，请重新登录");
        Activity back = AppDriver.next("MainActivity_");
        assertTrue(modify.isFinishing());
        assertFalse(MyApplication.getInstance().isLogin(back));
        assertFalse(signsIn(phone, "12345"));
        assertTrue(signsIn(phone, "654321"));
        assertEquals("未登录，点击登录", myTabName(back));
    }

    @Test
    public void signOutAsksFirstThenClearsTheSession() {
        Activity main = AppDriver.launchToMain("13800000000", "123456");
        Activity settings = openSettingsRow(main, "SettingsActivity_");
        AppDriver.click(settings, R.id.arrow_myinfo_logout);
        // The confirmation is the most recent dialog. The negative button only closes it, and the
        // session stays.
        Dialog ask = AppDriver.latestDialog();
        assertEquals(settings.getString(R.string.settings_logout_tip),
                ((TextView) ask.findViewById(R.id.tv_tip_dialog_content)).getText().toString());
        AppDriver.click(ask, R.id.btn_tip_dialog_negative);
        assertFalse(ask.isShowing());
        assertTrue(MyApplication.getInstance().isLogin(settings));

        AppDriver.click(settings, R.id.arrow_myinfo_logout);
        // The positive button signs out: the app returns to the main screen, not signed in and
        // with an empty token.
        AppDriver.click(AppDriver.latestDialog(), R.id.btn_tip_dialog_positive);
        Activity back = AppDriver.next("MainActivity_");
        assertTrue(settings.isFinishing());
        assertFalse(MyApplication.getInstance().isLogin(back));
        assertEquals("", HttpConfigs.getToken(back));
        assertEquals("未登录，点击登录", myTabName(back));
    }
}
