/*
 * Logs a user in through a web service using a GET request whose query string carries the
 * credentials, or renews a stored token. Callers first set user and password, and optionally the
 * facebook or google flag, or they set userLogin for a token call, and then call login. login
 * builds the URL, reads the whole reply as text and decides from it whether the login worked. On
 * success it hands the LoginUser to the app and stores its token as a cookie. Afterwards the
 * getters expose what the reply filled in: email, tipo, message and userLogin.
 */
package com.maven.mavenflip.util;

import android.content.Context;
import android.util.Log;

import com.maven.mavenflip.MavenFlipApp;
import com.maven.mavenflip.R;
import com.maven.mavenflip.model.LoginUser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;

public class LoginUtil {

    /**
     * user and password are URL-encoded into the query by login; email, tipo and message are
     * filled only from a parsed server reply.
     */
    private String user, password, email, tipo, message;
    /**
     * facebook is tested before google, so when both are true the facebook engine is used.
     */
    private boolean facebook, google;
    private LoginUser userLogin;

    private Context context;
    private MavenFlipApp App;

    public LoginUtil(Context context, MavenFlipApp app) {
        this.context = context;
        this.App = app;
    }

    /**
     * byToken selects token renewal and needs userLogin to hold a LoginUser with a token; args is
     * not read. Every caught exception ends in a false result.
     */
    public boolean login(boolean byToken, String... args) {
        try {
            // Spaces are stripped because these values are appended to the query without URL
            // encoding.
            final String deviceId = DeviceUtil.getDeviceId(context).replace(" ", ""), deviceName = DeviceUtil.getDeviceName().replace(" ", "");

            String urlEndPoint;

            if(byToken) {
                // The token is appended as is; if userLogin is null, the exception goes to the
                // catch below and login returns false.
                urlEndPoint = context.getResources().getString(R.string.loginWebservice) + "token=" + userLogin.getToken();
            } else {
                if(facebook) {
                    // URLEncoder turns a space into '+', which is then replaced by %20, so "ana
                    // maria" is sent as "ana%20maria". The resource string is used as a prefix, so
                    // it must end where a parameter can follow.
                    urlEndPoint = context.getResources().getString(R.string.loginWebservice) + "username=" + URLEncoder.encode(user, "utf-8").replaceAll("\\+", "%20") + "&password=" + URLEncoder.encode(password, "utf-8").replaceAll("\\+", "%20") + "&engine=facebook";
                } else if(google) {
                    urlEndPoint = context.getResources().getString(R.string.loginWebservice) + "username=" + URLEncoder.encode(user, "utf-8").replaceAll("\\+", "%20") + "&password=" + URLEncoder.encode(password, "utf-8").replaceAll("\\+", "%20") + "&engine=google";
                } else {
                    String loginUrl = URLEncoder.encode(user, "utf-8").replaceAll("\\+", "%20"), passUrl = URLEncoder.encode(password, "utf-8").replaceAll("\\+", "%20");
                    urlEndPoint = context.getResources().getString(R.string.loginWebservice) + "username=" + loginUrl + "&password=" + passUrl;
                }
            }

            // Both branches already started a parameter list, so the device fields are joined with
            // '&'.
            urlEndPoint += "&deviceId=" + deviceId + "&model=" + deviceName;

            // The install id is added only when it is non-null and non-empty.
            if(App.mavenID != null && !App.mavenID.isEmpty()) {
                urlEndPoint += "&mavenidinstall=" + App.mavenID;
            }
            // The full URL carries credentials, so only the endpoint is logged
            Log.d("MAVEN", "Login em " + context.getResources().getString(R.string.loginWebservice));

            URL url = new URL(urlEndPoint);
            URLConnection ucon = url.openConnection();
            // Timeouts are in milliseconds: 10 s to read and 15 s to connect.
            ucon.setReadTimeout(10000);
            ucon.setConnectTimeout(15000);
            ucon.connect();

            StringBuilder stringBuilder = new StringBuilder();
            InputStream is = null;

            // A read error is printed and swallowed, so the reply is whatever was read before it;
            // nothing read gives an empty string.
            try {
                is = ucon.getInputStream();
                BufferedReader bis = new BufferedReader(new InputStreamReader(is));
                String line = null;
                while ((line = bis.readLine()) != null) {
                    stringBuilder.append(line + "\n");
                }
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            // trim drops the newline that the loop adds after the last line.
            String returnString = stringBuilder.toString().trim();

            // For credential logins, a reply containing "logged" is parsed as JSON, "1" or "true"
            // counts as success without any LoginUser, and anything else fails. A parsed reply
            // whose logged value is false or null falls through to the final false.
            if(!byToken) {
                if(returnString.contains("logged")) {
                    Log.d("maven", "Login retornou logged");
                    userLogin = LoginUser.getFromJson(returnString);
                    // the server's own words, shown when the login is refused
                    message = userLogin != null ? userLogin.getMessage() : null;
                    // getLogged is checked for null before it is unboxed.
                    if(userLogin != null && userLogin.getLogged() != null && userLogin.getLogged()) {
                        email = userLogin.getEmail();
                        tipo = userLogin.getTipo();

                        App.saveLoginUser(userLogin);

                        //Save token
                        if(userLogin.getToken() != null  && !userLogin.getToken().isEmpty()) {
                            App.storeCookie(userLogin.getToken());
                        }
                        return true;
                    }
                } else if(returnString.equals("1") || returnString.equalsIgnoreCase("true")) {
                    return true;
                } else {
                    return false;
                }
            } else {
                // For a token call, the whole trimmed reply is taken as the new token, and an
                // empty or "null" reply means failure.
                if (returnString.isEmpty() || returnString.equalsIgnoreCase("null")) { //Chamada retornou null
                    Log.d("1291", "By token retornou null");
                    return false;
                }
                Log.d("1291", "By token retornou novo token");
                //Save token
                userLogin.setToken(returnString);
                App.saveLoginUser(userLogin);
                if(userLogin.getToken() != null  && !userLogin.getToken().isEmpty()) {
                    App.storeCookie(userLogin.getToken());
                }
                return true;
            }

        } catch (Exception e) {
            e.printStackTrace();
            Log.e("maven login", e.getMessage(), e);
        }
        return false;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public boolean isFacebook() {
        return facebook;
    }

    public void setFacebook(boolean facebook) {
        this.facebook = facebook;
    }

    public boolean isGoogle() {
        return google;
    }

    public void setGoogle(boolean google) {
        this.google = google;
    }

    public LoginUser getUserLogin() {
        return userLogin;
    }

    public void setUserLogin(LoginUser userLogin) {
        this.userLogin = userLogin;
    }

    public String getTipo() {
        return tipo;
    }

    public void setTipo(String tipo) {
        this.tipo = tipo;
    }

    /**
     * message changes only on credential logins whose reply contains "logged", so otherwise it
     * keeps the value from an earlier call.
     */
    public String getMessage() {
        return message;
    }
}
