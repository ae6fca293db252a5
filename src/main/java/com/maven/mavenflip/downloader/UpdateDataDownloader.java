/*
 * Refreshes the app's local catalogue from a web service on a worker thread. doInBackground picks
 * one of three paths: the issues of one publication when built with one, a year-filtered refresh
 * when the filtro_ano_inicial resource is non-empty, or a full refresh that throttles its
 * timestamp. The two refresh paths follow the same order. They download the publications XML to a
 * private file, parse it into publications, banners and a theme, and store configuration,
 * publications and banners inside one datasource transaction. Then they fetch categories and each
 * publication's issues, reconcile in-app purchases and reload permissions. Progress is shared
 * through fields on the application object, such as year, lastcd, openFromPush and the
 * loadingPublishs/loadingIssues flags, which each path clears before it returns.
 */
package com.maven.mavenflip.downloader;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.RemoteException;
import android.util.Log;
import android.webkit.URLUtil;

import com.devsmart.android.IOUtils;
import com.maven.mavenflip.MavenFlipApp;
import com.maven.mavenflip.R;
import com.maven.mavenflip.db.Repository;
import com.maven.mavenflip.events.EventUpdatedCompleted;
import com.maven.mavenflip.model.Banner;
import com.maven.mavenflip.model.Category;
import com.maven.mavenflip.model.Issue;
import com.maven.mavenflip.model.Publish;
import com.maven.mavenflip.model.Theme;
import com.maven.mavenflip.parser.CategoriesXmlParser;
import com.maven.mavenflip.parser.IssuesXmlParser;
import com.maven.mavenflip.parser.PublishsXmlParser;
import com.maven.mavenflip.util.Decompress;
import com.maven.mavenflip.view.activity.MavenFlipBaseActivity;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;

import javax.net.ssl.HttpsURLConnection;

import org.greenrobot.eventbus.EventBus;

/**
 * AsyncTask with no parameters, progress or result. All the work happens in doInBackground, and
 * onPostExecute only announces that it finished.
 */
public class UpdateDataDownloader extends AsyncTask<Void, Void, Void> {

  /**
   * Must be the MavenFlipApp instance itself, not just any Context, because the constructor and
   * most methods cast this field straight to MavenFlipApp.
   */
  Context context;
  /**
   * Application object, reached through getApplicationContext. It supplies the selected year,
   * lastcd, the push flag, the theme and the loading flags that the UI reads.
   */
  MavenFlipApp App;
  /**
   * Starts as the write datasource. DownloadCategories replaces it with the object returned by
   * getDatasourcereadonly, so the issue updates made after categories load go through that
   * replacement.
   */
  Repository datasource;
  /**
   * When set, the task only refreshes this publication's issues and skips publications, banners,
   * categories and purchases.
   */
  Publish onlyPublish;

  /**
   * The cast of context to MavenFlipApp throws ClassCastException at construction when an Activity
   * or other Context is passed, so callers must hand in the application object.
   */
  public UpdateDataDownloader(Context context) {
    this.context = context;
    App = (MavenFlipApp) context.getApplicationContext();
    datasource = ((MavenFlipApp) context).getDatasourceWrite();
  }

  /**
   * Chains to the single-argument constructor so App and datasource are set up before the
   * publication is stored.
   */
  public UpdateDataDownloader(Context context, Publish publish) {
    this(context);
    onlyPublish = publish;
  }

  /**
   * Runs on the AsyncTask worker thread. The single-publication check comes first, so a task built
   * with a publication ignores the year filter resource entirely.
   */
  @Override
  protected Void doInBackground(Void... params) {

          if(onlyPublish != null){
                  doInBackgroundIssuesOnly();
          }else if(context.getResources().getString(R.string.filtro_ano_inicial).equals("")){
                  doInBackground();
          }else{
                  doInBackgroundByYear();
          }

  // No result is produced; onPostExecute receives null and ignores it.
  return null;
  }

  /**
   * Runs on the main thread after doInBackground returns. By then the loading flags have been
   * cleared by whichever path ran.
   */
  @Override
  protected void onPostExecute(Void result) {
          // The screens listing the catalogue rebuild from it; sticky, so one opened later sees it too.
          EventBus.getDefault().postSticky(new EventUpdatedCompleted());
  }

  /*
  Atualiza somente as edicoes de uma publicacao, no ano selecionado
   */
  private void doInBackgroundIssuesOnly() {
          // Builds urlWebservicePublish plus "?cd=<publication cd>&ano=<App.year>" and parses the
          // response stream directly, without a temporary file. Any exception, including network
          // or parse errors, is logged and leaves the stored issues unchanged.
          try {
                  String issuesUrl = this.context.getResources().getString(R.string.urlWebservicePublish)
                                  + "?cd=" + onlyPublish.getCd() + "&ano=" + App.year;
                  // Test mode is chosen by the resource holding exactly "true". Any other text,
                  // such as "True", leaves the flag off.
                  if ("true".equals(this.context.getResources().getString(R.string.enable_test_mode))) {
                          issuesUrl += "&test=yes";
                  }
                  URLConnection connection = new URL(issuesUrl).openConnection();
                  connection.setReadTimeout(this.context.getResources().getInteger(R.integer.readtimeout));
                  connection.setConnectTimeout(this.context.getResources().getInteger(R.integer.conntimeout));
                  // Buffering wraps the network stream so the parser reads in chunks rather than
                  // one byte per socket read.
                  InputStream input = new BufferedInputStream(connection.getInputStream());
                  // The finally closes the stream even when parsing or the database update throws.
                  // The connection itself is not explicitly disconnected.
                  try {
                          ArrayList<Issue> issues = new IssuesXmlParser().parseXml(input);
                          // Issues are attached by the publication's database id, so the Publish
                          // passed to the constructor must already have been stored and carry that
                          // id.
                          datasource.updateIssueFromXMLissues(onlyPublish.getDbId(), issues);
                  } finally {
                          input.close();
                  }
          } catch (Exception e) {
                  Log.e("maven", "erro ao atualizar edicoes ", e);
          }
          // Outside the try so the flag is cleared on failure as well, letting the UI stop waiting
          // for issues.
          App.loadingIssues = false;
  }

  /**
   * Year-filtered refresh. It downloads publications for App.year, stores config, publications and
   * banners in a transaction, then fetches categories and each publication's issues for the same
   * year. A failure before the publications are parsed clears both loading flags and returns
   * early.
   */
  private void doInBackgroundByYear() {

          // Declared here because the finally below closes them. The issue loop later reuses the
          // same variables for each publication's download.
          InputStream input = null;
          OutputStream output = null;
          ArrayList<Publish> publishs = null;
          MavenFlipApp application;

          try {

                  String publishsUrl = "";

                  // The ep resource takes precedence over cd, and lastcd is appended only in the
                  // ep branch. For example, ep "X", App.year Y and lastcd "5" give
                  // "?ep=X&ano=Y&cd=5". With neither resource set, only "?ano=Y" is sent.
                  if(!this.context.getResources().getString(R.string.ep).equals("")) {
                          publishsUrl = this.context.getResources().getString(R.string.urlWebservicePublish)
                                  + "?ep=" + this.context.getResources().getString(R.string.ep)
                                  +"&ano="+App.year;
                          if (App.lastcd != null && !App.lastcd.isEmpty()) {
                                  publishsUrl += "&cd=" + App.lastcd;
                          }
                  }else if(!this.context.getResources().getString(R.string.cd).equals("")) {
                          publishsUrl = this.context.getResources().getString(R.string.urlWebservicePublish)
                          + "?cd=" + this.context.getResources().getString(R.string.cd)
                          +"&ano="+App.year;
                  }else{
                          publishsUrl = this.context.getResources().getString(R.string.urlWebservicePublish)
                          + "?ano="+App.year;
                  }

                  // Appended after the branch choice, so all three URL forms get "&test=yes" in
                  // test mode.
                  if ("true".equals(this.context.getResources().getString(R.string.enable_test_mode))) {
                          publishsUrl += "&test=yes";
                  }

                  // The stored USER value is URL-encoded so spaces or symbols cannot break the
                  // query string. For example, "a b&c" is sent as "a+b%26c".
                  if ("true".equals(this.context.getResources().getString(R.string.send_username_to_service))) {
                          String username = App.getDatasourcereadonly().getConfig("USER");
                          if (username != null && !username.isEmpty()) {
                                  publishsUrl += "&username=" + URLEncoder.encode(username, "UTF-8");
                          }
                  }

                  // A malformed URL throws here and is caught by the outer catch. publishs then
                  // stays null, and the method clears both loading flags and returns.
                  URL pubURL = new URL(publishsUrl);
                  Log.i("URLFLIP by year", pubURL.toString());

                  HttpURLConnection connection = null;
                  try {
                          // The cast succeeds for http and https URLs, since HttpsURLConnection
                          // extends HttpURLConnection. Other schemes throw ClassCastException into
                          // the outer catch.
                          connection = (HttpURLConnection) pubURL.openConnection();
                          // When this is false the file is not written, and the parse below reads
                          // whatever publish.xml a previous run left on disk.
                          if(connection!=null) {

                                  connection.setReadTimeout(this.context.getResources().getInteger(R.integer.readtimeout));
                                  connection.setConnectTimeout(this.context.getResources().getInteger(R.integer.conntimeout));

                                  // connect
                                  connection.connect();

                                  input = new BufferedInputStream(connection.getInputStream());
                                  connection.getContentLength();
                                  // download the file
                                  output = this.context.openFileOutput("publish.xml", Context.MODE_PRIVATE);
                                  // 50 KB chunk buffer. read returns how many bytes it filled and
                                  // -1 at end of stream, and only count bytes are written, so the
                                  // last partial chunk is not padded.
                                  byte data[] = new byte[50 * 1024];
                                  int count;
                                  while ((count = input.read(data)) != -1) {
                                          // write data to file
                                          output.write(data, 0, count);
                                  }
                          }
                  } finally {
                          // flush & close output
                          if (output != null) {
                                  // Flushing and closing before the file is reopened makes sure
                                  // the parser sees every downloaded byte. The finally still runs
                                  // when the download throws, and the exception then skips the
                                  // parse.
                                  output.flush();
                                  output.close();
                          }
                          // close the rest
                          if (input != null) {
                                  input.close();
                          }
                          // Disconnect comes after the streams are closed, so the connection is
                          // released only once its input has been fully read or abandoned.
                          if (connection != null) {
                                  connection.disconnect();
                          }
                  }

                  // parseXML
                  FileInputStream publishsStream = this.context.openFileInput("publish.xml");
                  // The parser instance is kept because banners and the theme are read from it
                  // after parseXml has run.
                  PublishsXmlParser publishsXmlParser = new PublishsXmlParser(this.context);
                  try {
                          publishs = publishsXmlParser.parseXml(publishsStream);
                  } finally {
                          publishsStream.close();
                  }
                  ArrayList<Banner> listBanner = publishsXmlParser.getBanners();
                  // The theme is stored on the application object and saved before the transaction
                  // starts. Its zip is downloaded and unpacked immediately, so the theme updates
                  // even if storing publications later fails.
                  App.mavenTheme = publishsXmlParser.getTheme();
                  if (App.mavenTheme != null) {
                          App.mavenTheme.saveTheme(this.context.getApplicationContext());
                          DownloadZipTheme(publishsXmlParser.getTheme());
                  }

                  // Every database write for config, publications and banners sits inside this
                  // transaction. endTrans in the finally closes it even when a write throws, and
                  // that exception then reaches the outer catch.
                  datasource.beginTran();
                  try {
                          // Service settings come only from the first publication; entries after
                          // it are assumed to repeat them. An empty list skips config and
                          // registration, but the store loop below simply runs zero times.
                          int sizePlist = publishs.size();
                          if(sizePlist > 0 ) {
                                  datasource.setConfig("installURL", publishs.get(0).getInstallUrl());
                                  datasource.setConfig("postIt", publishs.get(0).getPostItUrl());
                                  datasource.setConfig("pushURL", publishs.get(0).getPushUrl());
                                  datasource.setConfig("registerUrl", publishs.get(0).getRegisterUrl());
                                  datasource.setConfig("cadastroUrl", publishs.get(0).getCadastroUrl());
                                  datasource.setConfig("permissionUrl", publishs.get(0).getPermissionUrl());
                                  // isPermission is only ever raised to true here, never reset. A
                                  // later response without a permission URL leaves an earlier true
                                  // in place.
                                  if (!publishs.get(0).getPermissionUrl().equals(""))
                                          App.isPermission = true;

                                  datasource.setConfig("forgetUrl", publishs.get(0).getForgetUrl());
                                  datasource.setConfig("urlForgetUsername", publishs.get(0).getUrlForgetUsername());
                                  // Booleans are stored as the strings "true" and "false" because
                                  // the config table holds text values.
                                  datasource.setConfig("allowRegister", (publishs.get(0).getAllowRegister())?"true":"false");
                                  datasource.setConfig("allowForget", (publishs.get(0).getAllowForget())?"true":"false");
                                  datasource.setConfig("contactUrl", publishs.get(0).getContactUrl());

                                  App.allowRegister = (publishs.get(0).getAllowRegister());
                                  App.allowForget = (publishs.get(0).getAllowForget());
                                  App.contactUrl = publishs.get(0).getContactUrl();

                                  String mavenID = datasource.getConfig("MAVEN_ID");

                                  // Registers the device with the service when no MAVEN_ID is
                                  // stored and the app is bound to a cd or ep. Otherwise it falls
                                  // through to the token/registration-id branch, which also covers
                                  // the case where MAVEN_ID is empty but neither resource is set.
                                  if (mavenID.equals("") && (!this.context.getResources().getString(R.string.cd).equals("") ||
                                                  !this.context.getResources().getString(R.string.ep).equals(""))) {

                                          //Registro proprio
                                          ((MavenFlipApp)this.context).registerInMavenFlip();
                                  } else {
                                          String token_id = datasource.getConfig("TOKEN_ID");

                                          // A stored TOKEN_ID means the device is already known to
                                          // the backend, so nothing is sent.
                                          if (token_id != null && token_id.length() != 0){

                                                  Log.d("Maven", "Token ID presente");

                                          } else {

                                              //Tentar pegar registro C2DM

                                              if (!datasource.getConfig("REG_ID").isEmpty()) {

                                                      // A push registration id saved earlier is sent to
                                                      // the backend when no token exists. With none
                                                      // stored, the branch only logs.
                                                      String registrationId = datasource.getConfig("REG_ID");
                                                      ((MavenFlipApp)this.context).sendRegistrationIdToBackend(registrationId);
                                              }else{
                                                      Log.d("Maven", "Nao consegui pegar o REG_ID do MyC2DM");
                                              }

                                          }
                                  }
                          }
                          // Each entry is replaced by what updatePublish returns. The issue loop
                          // later reads getDbId from these replaced entries, so this step must run
                          // before any issues are stored.
                          for(int i = 0;i < publishs.size();i++) {

                                  publishs.set(i, datasource.updatePublish(publishs.get(i)));

                          }
                          // App banners are wiped and recreated from this response, so a banner
                          // dropped by the service disappears locally. Each banner is forced to
                          // place "App" before being stored.
                          datasource.deleteAllAppBanners();
                          for (Banner banner: listBanner){
                                  banner.setPlace("App");
                                  // The stored banner returned by createBanner is used from here
                                  // on, so DownloadZipBanner builds its folder from the database
                                  // id. The zip is fetched while the transaction is still open.
                                  banner = datasource.createBanner(banner);
                                  if (banner.getType().equals("Zip"))
                                          DownloadZipBanner(banner);
                          }
                  } finally {
                          datasource.endTrans();
                  }
          } catch (Exception e) {
                  // The stack trace is printed inside its own try so that a failure while
                  // reporting cannot escape the method.
                  try {
                          e.printStackTrace();
                  } catch (Exception e1) {
                          e1.printStackTrace();
                  }
          }

          // publishs stays null only when the failure came before parseXml returned. A failure
          // inside the transaction leaves it set, so categories and issues are still fetched.
          if(publishs == null) {

                  ((MavenFlipApp)this.context).loadingPublishs = false;
                  ((MavenFlipApp)this.context).loadingIssues = false;

                  return;
          }
	
          // Categories are refreshed only after publications succeed. loadingPublishs is cleared
          // right after, before issues are loaded.
          DownloadCategories();
	
          ((MavenFlipApp)this.context).loadingPublishs = false;
          ((MavenFlipApp)this.context).registerInstallMavenId();	
           
          // here the client got ALL the Publish(s) so you can RE-GET all the Issue(s) on that

          // update issues

          if(publishs != null) {
                  FileInputStream issueStream;
                  IssuesXmlParser issuesXmlParser;
                  for(Publish publish : publishs) {
                          try {
                                  // Issue URLs always use the publication's own cd plus App.year,
                                  // even when the publications request used ep or lastcd.
                                  String issuesUrl = this.context.getResources().getString(R.string.urlWebservicePublish)
                                                  + "?cd=" +publish.getCd()+ "&ano="+App.year;
                                  if ("true".equals(this.context.getResources().getString(R.string.enable_test_mode))) {
                                          issuesUrl += "&test=yes";
                                  }

                                  if ("true".equals(this.context.getResources().getString(R.string.send_username_to_service))) {
                                          String username = App.getDatasourcereadonly().getConfig("USER");
                                          if (username != null && !username.isEmpty()) {
                                                  issuesUrl += "&username=" + URLEncoder.encode(username, "UTF-8");
                                          }
                                  }

                                  URL issueURL = new URL(issuesUrl);
                                  URLConnection connection = issueURL.openConnection();

                                  connection.setReadTimeout(this.context.getResources().getInteger(R.integer.readtimeout));
                                  connection.setConnectTimeout(this.context.getResources().getInteger(R.integer.conntimeout));

                                  // connect
                                  connection.connect();

                                  // Each iteration overwrites the shared input/output variables.
                                  // An exception mid-download jumps to this publication's catch
                                  // without reaching the close calls below.
                                  input = new BufferedInputStream(connection.getInputStream());
                                  connection.getContentLength();

                                  // download the file
                                  output = this.context.openFileOutput("issue-"+publish.getCd()+".xml", Context.MODE_PRIVATE);
                                  byte data[] = new byte[50 * 1024];
                                  // total counts the downloaded bytes so an empty response can be
                                  // told apart from an issue list.
                                  long total = 0;
                                  int count;
                                  while ((count = input.read(data)) != -1) {
                                          total += count;
                                          // write data to file
                                          output.write(data, 0, count);
                                  }

                                  // ended with the success (connection, input and output alive)

                                  // flush & close output
                                  output.flush();
                                  output.close();
                                  // close the rest
                                  input.close();
                                  // A zero-byte body means the service has no issues for this
                                  // publication in App.year. The file is not parsed and the stored
                                  // issues are left as they were; only a log line is written.
                                  if (total>0L){
                                          issueStream = this.context.openFileInput("issue-"+publish.getCd()+".xml");
                                          issuesXmlParser = new IssuesXmlParser();
                                          ArrayList<Issue> issues;
                                          try {
                                                  issues = issuesXmlParser.parseXml(issueStream);
                                          } finally {
                                                  issueStream.close();
                                          }
                                          // Issues are stored per publication. Auto-downloads are
                                          // then reset and re-planned after each publication, so
                                          // this runs once for every publication that returned
                                          // issues.
                                          datasource.updateIssueFromXMLissues(publish.getDbId(), issues);
                                          App.deleteAutoDownloads();
                                          App.autoDownloadIssues();
                                  }else{
                                          Log.d("maven", "Publicacao "+publish.getCd()+" nao possui edicoes para o ano "+App.year);
                                  }

                          }catch (Exception e) {
                                  // Catching per publication means one failed download or parse
                                  // does not stop the remaining publications from updating.
                                  Log.e("maven", "erro ao atualizar ", e);
                                  e.printStackTrace();
                          }

                  }

                          //Abrir push caso nao tenha dado erro.
                          try{
                                  // Pending push handling is triggered once all issues are
                                  // processed. A current activity that is not a
                                  // MavenFlipBaseActivity throws ClassCastException, which is
                                  // caught and logged.
                                  MavenFlipBaseActivity activity = (MavenFlipBaseActivity) App.getCurrentActivity();
                                  if (activity != null)
                                          activity.tratarOpenPush();
                          }catch (Exception e){					
                                  Log.e("maven",e.getMessage(),e);
                          }
          }

          // loadingIssues is cleared only after the issue loop and push handling, while
          // loadingPublishs was cleared earlier. The UI can therefore show publications before
          // their issues are ready.
          application = (MavenFlipApp)this.context;
          application.loadingIssues = false;

          // CHECK INAPP
          if (MavenFlipApp.mService != null) {
                  try {
                          application = (MavenFlipApp) this.context;
                          // In-app Billing API version 3 call for one-time "inapp" products. A
                          // null continuation token asks for the first page of owned items.
                          Bundle ownedItems = MavenFlipApp.mService.getPurchases(3, ((MavenFlipApp) this.context).getPackageName(), "inapp", null);
                          int response = ownedItems.getInt("RESPONSE_CODE");
                          // A response code of 0 means success; any other code skips
                          // reconciliation without logging.
                          if (response == 0) {
                                  ArrayList<String> ownedSkus = ownedItems.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
                                  ArrayList<String>  purchaseDataList = ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                                  ownedItems.getStringArrayList("INAPP_DATA_SIGNATURE");
                                  ownedItems.getString("INAPP_CONTINUATION_TOKEN");

                                  // The item and purchase-data lists are parallel, so index i
                                  // pairs each owned SKU with its purchase record.
                                  for (int i = 0; i < purchaseDataList.size(); ++i) {
                                          String purchaseData = purchaseDataList.get(i);
                                          String sku = ownedSkus.get(i);

                                          //SE A COMPRA ESTA DENTRO DO DB.
                                          Issue issue = ((MavenFlipApp)this.context).getDatasourcereadonly().getIssueBySku(sku);
                                          // Only SKUs that match an issue already in the local
                                          // database are marked bought (buy = 1). Purchases for
                                          // unknown SKUs are ignored.
                                          if ( issue != null){
                                                  issue.setBuy(1);
                                                  ((MavenFlipApp)this.context).getDatasourcereadonly().updateIssuePricePlayBySku(issue);
                                          }
                                  }
                          }
                  } catch (android.os.RemoteException ex) {
                          ex.printStackTrace();
                  }
          }

          // Permissions are refreshed only for a logged-in user, after issues and purchases are up
          // to date.
          if (App.isLogin){
                  App.DownloadPermission(this.context);
          }
}

  /**
   * Full refresh without a year filter. It follows the same steps as the year path, but adds a
   * timestamp parameter that changes at most once per ten minutes or on push. It sends a purge
   * header when opened from a push. With exactly one publication it reuses the publications XML as
   * that publication's issue list.
   */
  private void doInBackground() {

          InputStream input = null;
          OutputStream output = null;
          ArrayList<Publish> publishs = null;
          MavenFlipApp application;
          // Declared before the try because the finally and the code after it run whether or not
          // the try succeeded.
          FileInputStream publishsStream;
          PublishsXmlParser publishsXmlParser;
          String publishsUrl = "";
          // 0 when no LASTIMESTAMP is stored, which makes the ten-minute check below pick a fresh
          // stamp on the first run.
          long stamp = 0L;
          // Captured before the finally resets App.openFromPush to "". The issue loop, which runs
          // after that reset, still knows the refresh came from a push.
          final boolean fromPush = "yes".equals(App.openFromPush);
          try {
			
                  // A stored value that is not a number makes parseLong throw into the outer
                  // catch. publishs then stays null and the method returns early.
                  String conf = App.getDatasourcereadonly().getConfig("LASTIMESTAMP");
                  if(conf!=null && !conf.isEmpty()){
                          stamp = Long.parseLong(conf);
                  }
                   
                  // Same precedence as the year path: ep with an optional lastcd, then cd, and
                  // otherwise "?service=banca" for the full list of publications.
                  if (!this.context.getResources().getString(R.string.ep).equals("")) {
                           
                          publishsUrl = this.context.getResources().getString(R.string.urlWebservicePublish) 
                                  + "?ep=" + this.context.getResources().getString(R.string.ep);

                          if (App.lastcd != null && !App.lastcd.isEmpty()) {
                                  publishsUrl += "&cd=" + App.lastcd;
                          }

                  } else if (!this.context.getResources().getString(R.string.cd).equals("")) {
                          
                          publishsUrl = this.context.getResources().getString(R.string.urlWebservicePublish) 
                                  + "?cd=" + this.context.getResources().getString(R.string.cd);
                  } else {
                          
                          publishsUrl = this.context.getResources().getString(R.string.urlWebservicePublish) + "?service=banca";
                  }

                  if ("true".equals(this.context.getResources().getString(R.string.enable_test_mode))) {
                          publishsUrl += "&test=yes";
                  }

                  if ("true".equals(this.context.getResources().getString(R.string.send_username_to_service))) {
                          String username = App.getDatasourcereadonly().getConfig("USER");					
                          if (username != null && !username.isEmpty()) {
                                  publishsUrl += "&username=" + URLEncoder.encode(username, "UTF-8");
                          }
                  }

                  // From a push, a new stamp is always created and saved. Otherwise a new one is
                  // made only if the saved one is older than 600000 ms. For example, with saved T,
                  // a run at T+300000 reuses T and sends an identical URL, while a run at T+700000
                  // saves and sends a new stamp.
                  if("yes".equals(App.openFromPush)){
                          stamp = System.currentTimeMillis();
                          publishsUrl+="&timestamp="+stamp;
                          App.getDatasourceWrite().setConfig("LASTIMESTAMP", String.valueOf(stamp));
                  }else if ((System.currentTimeMillis()-stamp)>(10l*60l*1000l)){ //10 minutos
                          stamp = System.currentTimeMillis();
                          publishsUrl+="&timestamp="+stamp;
                          App.getDatasourceWrite().setConfig("LASTIMESTAMP", String.valueOf(stamp));
                  }else{
                          publishsUrl+="&timestamp="+stamp;
                  }
                           
                  URL pubURL = new URL(publishsUrl);
                  Log.i("URLFLIP", pubURL.toString());
                  URLConnection connection = pubURL.openConnection();
                  // The https and http branches set the same timeouts, disable caches and ask for
                  // keep-alive. Purge-Page-Flip: 1 is added only for push-opened refreshes.
                  if(publishsUrl.startsWith("https")) {
                          HttpsURLConnection httpsUrlConnection = (HttpsURLConnection) connection;
                          httpsUrlConnection.setReadTimeout(this.context.getResources().getInteger(R.integer.readtimeout));
                          httpsUrlConnection.setUseCaches(false);
                          httpsUrlConnection.setConnectTimeout(this.context.getResources().getInteger(R.integer.conntimeout));
                          httpsUrlConnection.setRequestProperty("Connection", "keep-alive");
                          if("yes".equals(App.openFromPush))
                                  httpsUrlConnection.setRequestProperty("Purge-Page-Flip", "1");
                              // connect
                          httpsUrlConnection.connect();
                          httpsUrlConnection.getContentLength();
                  } else {
                          HttpURLConnection httpsUrlConnection = (HttpURLConnection) connection;
                          httpsUrlConnection.setReadTimeout(this.context.getResources().getInteger(R.integer.readtimeout));
                          httpsUrlConnection.setUseCaches(false);
                          httpsUrlConnection.setConnectTimeout(this.context.getResources().getInteger(R.integer.conntimeout));
                          httpsUrlConnection.setRequestProperty("Connection", "keep-alive");
                          if("yes".equals(App.openFromPush))
                                  httpsUrlConnection.setRequestProperty("Purge-Page-Flip", "1");
                              // connect
                          httpsUrlConnection.connect();
                          httpsUrlConnection.getContentLength();
                  }
                  // download the file
                  input = new BufferedInputStream(connection.getInputStream());
                  try {
                          // MODE_PRIVATE overwrites the previous publish.xml. The
                          // single-publication branch below later copies this file, so it must
                          // hold only the current response.
                          output = this.context.openFileOutput("publish.xml", Context.MODE_PRIVATE);
                          byte data[] = new byte[50 * 1024];
                          int count;
                          while ((count = input.read(data)) != -1) {
                                  // write data to file
                                  output.write(data, 0, count);
                          }

                          // ended with the success (connection, input and output alive)

                          // flush & close output
                          output.flush();
                  } finally {
                          // Output is closed in the finally even when a read fails, and the input
                          // stream is closed too. The exception then skips parsing.
                          if (output != null) {
                                  output.close();
                          }
                          // close the rest
                          input.close();
                  }

                  // parseXML
                  publishsStream = this.context.openFileInput("publish.xml");
                  // Kept as a variable because banners and the theme are read from it after
                  // parsing.
                  publishsXmlParser = new PublishsXmlParser(this.context);
                  try {
                          publishs = publishsXmlParser.parseXml(publishsStream);
                  } finally {
                          publishsStream.close();
                  }
                  // If parseXml returned null, size() throws into the outer catch, which leads to
                  // the early return.
                  Log.d("maven", "DEBUG ACHEI "+publishs.size() );
                  ArrayList<Banner> listBanner = publishsXmlParser.getBanners();
                  // Theme errors are contained by their own try, so a bad theme download or save
                  // does not stop publications and banners from being stored.
                  try {
                          App.mavenTheme = publishsXmlParser.getTheme();
                          if (App.mavenTheme != null) {
                                  App.mavenTheme.saveTheme(this.context.getApplicationContext());
                                  DownloadZipTheme(publishsXmlParser.getTheme());
                          }
                  }catch (Exception e)
                  {
                          e.printStackTrace();
                  }

                  // Same transactional block as the year path. Settings come from the first
                  // publication, then all publications and app banners are replaced, with endTrans
                  // in the finally.
                  datasource.beginTran();
                  try {
                          if(publishs.size()>0) {
                                  datasource.setConfig("installURL", publishs.get(0).getInstallUrl());
                                  datasource.setConfig("postIt", publishs.get(0).getPostItUrl());
                                  datasource.setConfig("pushURL", publishs.get(0).getPushUrl());				
                                  datasource.setConfig("registerUrl", publishs.get(0).getRegisterUrl());					
                                  datasource.setConfig("cadastroUrl", publishs.get(0).getCadastroUrl());					
                                  datasource.setConfig("permissionUrl", publishs.get(0).getPermissionUrl());
                                  // isPermission is only ever set to true here; an empty
                                  // permission URL leaves the current value unchanged.
                                  if (!publishs.get(0).getPermissionUrl().equals("")) 
                                          App.isPermission = true;
                                          
                                  datasource.setConfig("forgetUrl", publishs.get(0).getForgetUrl());			
                                  datasource.setConfig("urlForgetUsername", publishs.get(0).getUrlForgetUsername());			
                                  datasource.setConfig("allowRegister", (publishs.get(0).getAllowRegister())?"true":"false");				
                                  datasource.setConfig("allowForget", (publishs.get(0).getAllowForget())?"true":"false");		
                                  datasource.setConfig("contactUrl", publishs.get(0).getContactUrl());	

                                  App.allowRegister = publishs.get(0).getAllowRegister();
                                  App.allowForget = publishs.get(0).getAllowForget();	
                                  App.contactUrl = publishs.get(0).getContactUrl();	

                                  String mavenID = datasource.getConfig("MAVEN_ID");

                                  // Registers the device when no MAVEN_ID is stored and a cd or ep
                                  // is configured. Otherwise it checks for a token or a stored
                                  // push registration id.
                                  if (mavenID.equals("") && (!this.context.getResources().getString(R.string.cd).equals("") ||
                                                  !this.context.getResources().getString(R.string.ep).equals(""))) {

                                          ((MavenFlipApp)this.context).registerInMavenFlip();
                                  } else {	
                                          String token_id = datasource.getConfig("TOKEN_ID");

                                          if (token_id != null && token_id.length() != 0) {

                                                  Log.d("Maven", "Token ID presente");

                                          } else {

                                              //Tentar pegar registro C2DM
                                           
                                              if (!datasource.getConfig("REG_ID").isEmpty()) {
                                                      
                                                      String registrationId = datasource.getConfig("REG_ID");
                                                      ((MavenFlipApp)this.context).sendRegistrationIdToBackend(registrationId);
                                              }else{
                                                      Log.d("Maven", "Nao consegui pegar o REG_ID do MyC2DM");				
                                              }								
                                           
                                          }

                                  }
                          }
                          // Entries are replaced by the stored publications so that the issue
                          // steps below read valid database ids.
                          for(int i = 0;i < publishs.size();i++) {
                                  Log.d("maven d", "DEBUG PUBLISH "+i );
                                  publishs.set(i, datasource.updatePublish(publishs.get(i)));				
                          }
                          // Banners are recreated from scratch on every successful refresh. Zip
                          // banners are downloaded while the transaction is still open.
                          datasource.deleteAllAppBanners();

                          for (Banner banner: listBanner){
                                  banner.setPlace("App");
                                  banner = datasource.createBanner(banner);
                                  if (banner.getType().equals("Zip"))
                                          DownloadZipBanner(banner);
                          }
                  } finally {
                          datasource.endTrans();
                  }
          } catch (Exception e) {
                  try{
                          // Any failure in the download, parse or transaction is logged here.
                          // Reporting itself is wrapped so it cannot throw out of the method.
                          Log.e("maven error","erro ao baixar",e);
                          e.printStackTrace(System.out);
          }catch(Exception ex){
                          Log.e("Downloader maven", ex.getLocalizedMessage(), ex);
                          ex.printStackTrace(System.out);
                  }
          }finally{
                  // Cleared whatever happened, so the next refresh is not treated as
                  // push-triggered. The issue loop relies on fromPush instead.
                  App.openFromPush = "";
          }

          // Reached only when publications were never parsed. Both loading flags are cleared and
          // categories, issues, purchases and permissions are skipped.
          if(publishs == null) {
                   Log.d("maven debug", "Publish e nulo!");
                  ((MavenFlipApp)this.context).loadingPublishs = false;
                  ((MavenFlipApp)this.context).loadingIssues = false;

                  return;
          }
	
          // Runs before issues. It also swaps the datasource field used by the issue updates that
          // follow.
          DownloadCategories();
	  
          ((MavenFlipApp)this.context).loadingPublishs = false;
          ((MavenFlipApp)this.context).registerInstallMavenId();	
           
          // here the client got ALL the Publish(s) so you can RE-GET all the Issue(s) on that

          // update issues

          if(publishs != null) {
                  // With more than one publication, each one's issues are fetched separately. With
                  // one, the publications XML is reused. With zero, the else branch's get(0)
                  // throws IndexOutOfBoundsException, which its catch logs.
                  if(publishs.size() > 1) {
                          for(Publish publish : publishs) {
                                  try {
                                          String issuesUrl = this.context.getResources().getString(R.string.urlWebservicePublish)
                                                          + "?cd=" + publish.getCd();
                                          if ("true".equals(this.context.getResources().getString(R.string.enable_test_mode))) {
                                                  issuesUrl += "&test=yes";
                                          }
                                          if ("true".equals(this.context.getResources().getString(R.string.send_username_to_service))) {
                                                  String username = App.getDatasourcereadonly().getConfig("USER");
                                                  if (username != null && !username.isEmpty()) {
                                                          issuesUrl += "&username=" + URLEncoder.encode(username, "UTF-8");
                                                  }
                                          }
                                           
                                          // From a push, each publication gets a fresh stamp that
                                          // is also saved. Otherwise the stamp chosen for the
                                          // publications request is reused.
                                          if(fromPush){
                                                  stamp = System.currentTimeMillis();
                                                  issuesUrl+="&timestamp="+stamp;
                                                  App.getDatasourceWrite().setConfig("LASTIMESTAMP", String.valueOf(stamp));
                                          }
                                           
                                          issuesUrl+="&timestamp="+stamp;
                                          URL issueURL = new URL(issuesUrl);
                                          URLConnection connection = issueURL.openConnection();

                                          connection.setReadTimeout(this.context.getResources().getInteger(R.integer.readtimeout));
                                          connection.setUseCaches(false);
                                          connection.setConnectTimeout(this.context.getResources().getInteger(R.integer.conntimeout));
                                          // Unlike the publications request, this uses plain
                                          // URLConnection setters; the purge header again depends
                                          // on fromPush.
                                          connection.setRequestProperty("Connection", "Keep-Alive");
                                          if(fromPush)
                                                  connection.setRequestProperty("Purge-Page-Flip", "1");
                                          // connect
                                          connection.connect();

                                          input = new BufferedInputStream(connection.getInputStream());
                                          connection.getContentLength();

                                          // download the file
                                          output = this.context.openFileOutput("issue-" + publish.getCd() + ".xml", Context.MODE_PRIVATE);
                                          byte data[] = new byte[50 * 1024];
                                          int count;
                                          while ((count = input.read(data)) != -1) {
                                                  // write data to file
                                                  output.write(data, 0, count);
                                          }

                                          // ended with the success (connection, input and output alive)

                                          // flush & close output
                                          output.flush();
                                          output.close();
                                          // close the rest
                                          input.close();

                                          // Parsed whatever its size, since this path has no
                                          // empty-response check.
                                          FileInputStream issueStream = this.context.openFileInput("issue-" + publish.getCd() + ".xml");
                                          IssuesXmlParser issuesXmlParser = new IssuesXmlParser();
                                          ArrayList<Issue> issues;
                                          try {
                                                  issues = issuesXmlParser.parseXml(issueStream);
                                          } finally {
                                                  issueStream.close();
                                          }
                                          // Each publication's issues are stored under the
                                          // database id assigned earlier, and auto-downloads are
                                          // re-planned afterwards.
                                          datasource.updateIssueFromXMLissues(publish.getDbId(), issues);
                                          App.deleteAutoDownloads();
                                          App.autoDownloadIssues();
                                  } catch (Exception e) {
                                          // A failure for one publication is printed and the loop
                                          // moves on to the next.
                                          e.printStackTrace();
                                  }
                          }
                  } else {
                          // UMA PUBLICACAO

                          try {
                                  // Single-publication case: the publications response is expected
                                  // to carry the issue list too, so no second request is made.
                                  Publish publish = publishs.get(0);

                                  //Copiar o xml publish para o xml issue
                                  File publish_xml = new File(this.context.getFilesDir(), "publish.xml");
                                  // Named like the per-publication files so the issue parser reads
                                  // the same path as in the multi-publication case.
                                  File issue_xml = new File(this.context.getFilesDir(), "issue-" + publish.getCd() + ".xml");
                                  IOUtils.copyFile(publish_xml, issue_xml);				

                                  Log.d("maven","Abrindo xml "+issue_xml.getAbsolutePath()+" existe "+issue_xml.exists());
                                  // Parsing happens only if the copy left a file behind; otherwise
                                  // nothing is updated and nothing is logged beyond the line
                                  // above.
                                  if(issue_xml.exists()) {
                                          FileInputStream fileStream = this.context.openFileInput("issue-" + publish.getCd() + ".xml");
                                          try {
                                                  IssuesXmlParser parser = new IssuesXmlParser();
                                                  ArrayList<Issue> issues = parser.parseXml(fileStream);
                                                  datasource.updateIssueFromXMLissues(publish.getDbId(), issues);
                                                  App.deleteAutoDownloads();
                                                  App.autoDownloadIssues();
                                          } catch (Exception e) {
                                                  Log.e("maven", e.getMessage(), e);
                                          }finally {
                                                  // Close errors are ignored so they cannot hide a
                                                  // parse result that was already stored.
                                                  try{ fileStream.close();}catch(Exception ignore){};
                                          }
                                  }
                          } catch (Exception e) {
                                  Log.e("maven", e.getMessage(), e);
                          }
                  }

            
                  //Abrir push caso nao tenha dado erro.
                  try{
                          // Pending push handling runs after issues; a current activity of another
                          // type throws ClassCastException, which is logged.
                          MavenFlipBaseActivity activity = (MavenFlipBaseActivity) App.getCurrentActivity();
                          if (activity != null)
                                  activity.tratarOpenPush();
                  }catch (Exception e){					
                          Log.e("maven", e.getMessage(),e);
                  }
                
          }

          // Cleared after issues and push handling; loadingPublishs was cleared earlier, right
          // after categories.
          application = (MavenFlipApp)this.context;
          application.loadingIssues = false;

          // Same purchase reconciliation as the year path. Its finally also calls
          // registerInstallMavenId, so this path calls it a second time when billing is bound.
          if (MavenFlipApp.mService != null) {
            try {
                    application = (MavenFlipApp) this.context;
                    Bundle ownedItems = MavenFlipApp.mService.getPurchases(3, ((MavenFlipApp) this.context).getPackageName(), "inapp", null);
                    int response = ownedItems.getInt("RESPONSE_CODE");
                    // 0 is the billing success code; any other code skips the loop silently.
                    if (response == 0) {
                            ArrayList<String> ownedSkus = ownedItems.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
                            ArrayList<String>  purchaseDataList = ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                            ownedItems.getStringArrayList("INAPP_DATA_SIGNATURE");
                            ownedItems.getString("INAPP_CONTINUATION_TOKEN");

                            // The item and purchase-data lists are parallel by index, so
                            // ownedSkus.get(i) is the SKU of purchaseDataList.get(i).
                            for (int i = 0; i < purchaseDataList.size(); ++i) {
                                    String purchaseData = purchaseDataList.get(i);
                                    String sku = ownedSkus.get(i);

                                    //SE A COMPRA ESTA DENTRO DO DB.
                                    Issue issue = ((MavenFlipApp) this.context).getDatasourcereadonly().getIssueBySku(sku);
                                    // Only SKUs already present as local issues get buy set to 1
                                    // and written back.
                                    if ( issue != null){
                                            issue.setBuy(1);
                                            ((MavenFlipApp) this.context).getDatasourcereadonly().updateIssuePricePlayBySku(issue);
                                    }
                            }
                    }
            } catch (RemoteException ex) {
                    ex.printStackTrace();
            } finally {
                    ((MavenFlipApp) this.context).registerInstallMavenId();
            }
          }

          // Runs last so the permission fetch sees the issues and purchases stored above.
          if (App.isLogin){
                  // Puxa a permissao caso esteja logado ...
                  App.DownloadPermission(this.context);
          }
  }

  /**
   * Downloads a banner's zip into a folder named after its database id and unpacks it there. Only
   * the three exception types below are caught; anything else propagates to the caller, which is
   * inside the banner transaction.
   */
  private void DownloadZipBanner(Banner banner) {
          URL bannerURL = null;
          URLConnection connection;
          InputStream input;
          OutputStream output;

          try {
                  // The URL is built only for "Zip" banners, which is the only case in which
                  // callers invoke this method.
                  if (banner.getType().equals("Zip"))
                          bannerURL = new URL(banner.getSrc());

                  connection = bannerURL.openConnection();

                  connection.setReadTimeout(context.getResources().getInteger(R.integer.readtimeout));
                  connection.setConnectTimeout(context.getResources().getInteger(R.integer.conntimeout));
                
                  // connect
                  connection.connect();

                  input = new BufferedInputStream(connection.getInputStream());
                  connection.getContentLength();

          // download the file
                  String LOCATION = context.getFilesDir() + "/Zip/" + banner.getDbId() + "/";
                  // Creates the per-banner folder first, since FileOutputStream cannot create
                  // missing directories.
                  new File(LOCATION).mkdirs();
                  String zipLocation = LOCATION + banner.getDbId();
                  // append is false, so a re-download replaces the previous zip instead of growing
                  // it.
                  output = new BufferedOutputStream(new FileOutputStream(zipLocation, false));
                  // A 64 KB buffer is used for zip payloads. Only count bytes are written for each
                  // read.
                  byte data[] = new byte[1024 * 64];
                  int count;
                  while ((count = input.read(data)) != -1) {
                          output.write(data, 0, count);
                  }

                  // flush & close output
                  output.flush();
                  // The zip must be fully written and closed before Decompress reads it from disk.
                  output.close();
                  // close the rest
                  input.close();
                
                  new File(context.getFilesDir() + "/Zip/" + banner.getDbId() + "/" + banner.getDbId()).mkdirs();
                  // Unpacks into the banner's own folder, next to the zip file it came from.
                  Decompress unzip = new Decompress(zipLocation, LOCATION);
                  unzip.unzip();

          } catch (MalformedURLException me) {
                  me.printStackTrace();
          } catch (FileNotFoundException fe) {
                  fe.printStackTrace();
          } catch (IOException e) {
                  e.printStackTrace();
          }
  }

  /**
   * Replaces the stored categories with the list from urlWebserviceCategory, going through
   * category.xml. Every failure is printed and leaves existing categories as they were, unless the
   * failure happens after the delete.
   */
  private void DownloadCategories() {
                  
          try {
                  
                  String CategoriesUrl = this.context.getResources().getString(R.string.urlWebserviceCategory);
                   
                  // An app with no category service configured skips the step entirely and keeps
                  // its stored categories.
                  if(CategoriesUrl == null || CategoriesUrl.isEmpty())
                          return;
                   
                  URL catURL = new URL(CategoriesUrl);
                  URLConnection connection = catURL.openConnection();

                  // Uses the same timeout resources as the other requests.
                  connection.setReadTimeout(this.context.getResources().getInteger(R.integer.readtimeout));
                  connection.setConnectTimeout(this.context.getResources().getInteger(R.integer.conntimeout));
                        
                  // connect
                  connection.connect();

                  InputStream input = new BufferedInputStream(connection.getInputStream());
                  connection.getContentLength();
									
                  // download the file
                  OutputStream output = this.context.openFileOutput("category.xml", Context.MODE_PRIVATE);
                  byte data[] = new byte[50 * 1024];
                  int count;
                  while ((count = input.read(data)) != -1) {
                          output.write(data, 0, count);
                  }

                  // flush & close output
                  output.flush();
                  // Closed before reopening for parsing so all bytes are on disk.
                  output.close();
                  // close the rest
                  input.close();
				
                  // parse XML
                  FileInputStream categoriesStream = this.context.openFileInput("category.xml");
                  // Parses from the saved file rather than the network stream, so the download has
                  // already finished.
                  CategoriesXmlParser xmlCategories = new CategoriesXmlParser();
                  ArrayList<Category> categories;
                  try {
                          categories = xmlCategories.parseXml(categoriesStream);
                  } finally {
                          categoriesStream.close();
                  }
				
                  // Categories are replaced only when parsing returned a list. An empty list still
                  // deletes every stored category and creates none.
                  if(categories != null) {
                          // The swap is kept after this method returns, so later datasource calls
                          // in this task use this object.
                          datasource = ((MavenFlipApp)this.context).getDatasourcereadonly();
                          datasource.deleteAllCategories();
					
                          // Categories are created one by one without a transaction, so an
                          // exception midway leaves a partial list.
                          for(Category category : categories) {
                                  // Salva lista de categorias
                                  datasource.createCategory(category);
                          }
                  }				
          } catch(Exception ex) {
                  ex.printStackTrace();
          }

  }

  /**
   * Downloads the theme zip, unpacks it into files/Theme/ after clearing that folder, and then
   * reloads the theme images. A missing or invalid URL makes it do nothing.
   */
  private void DownloadZipTheme(Theme theme) {
          URL bannerURL = null;
          URLConnection connection;
          InputStream input;
          OutputStream output;

          try {
                  // URLUtil.isValidUrl rejects empty or scheme-less values, so a theme without a
                  // zip URL keeps its current files.
                  if(URLUtil.isValidUrl(theme.getUrlTheme())) {
                          bannerURL = new URL(theme.getUrlTheme());
                          connection = bannerURL.openConnection();

                          // Same timeout resources as the other requests.
                          connection.setReadTimeout(context.getResources().getInteger(R.integer.readtimeout));
                          connection.setConnectTimeout(context.getResources().getInteger(R.integer.conntimeout));

                          // connect
                          connection.connect();

                          input = new BufferedInputStream(connection.getInputStream());
                          connection.getContentLength();

                          // download the file
                          String LOCATION = context.getFilesDir() + "/";
                          // The zip is stored as files/theme, a file distinct from the
                          // files/Theme/ folder it is unpacked into.
                          String zipLocation = LOCATION + "theme";
                          // Deleting first means the append-mode stream below starts from an empty
                          // file, so an old zip is not extended.
                          new File(zipLocation).delete();
                          output = new BufferedOutputStream(new FileOutputStream(zipLocation, true));
                          // A 64 KB buffer is used; only count bytes are written for each read.
                          byte data[] = new byte[1024 * 64];
                          int count;
                          while ((count = input.read(data)) != -1) {
                                  output.write(data, 0, count);
                          }

                          // flush & close output
                          output.flush();
                          // Must be closed before Decompress opens the zip.
                          output.close();
                          // close the rest
                          input.close();

                          // mkdirs creates the folder on the first run. listFiles then returns its
                          // entries so stale theme images can be removed.
                          File dir = new File(context.getFilesDir() + "/Theme/");
                          dir.mkdirs();

                          File[] files = dir.listFiles();
                          // Only plain files and empty folders are removed, since File.delete does
                          // not remove a folder that still has contents.
                          for(File file : files) {
                                  file.delete();
                          }

                          // Unpacks the new theme into the now-empty folder.
                          Decompress unzip = new Decompress(zipLocation, context.getFilesDir() + "/Theme/");
                          unzip.unzip();

                          // Reloads images only after unpacking, so the app picks up the new
                          // files.
                          App.loadThemeImages();
                  }
          } catch(MalformedURLException me) {
                  // Logs the URL that could not be parsed; the previous theme files stay in place
                  // because nothing has been deleted yet.
                  Log.e("THEME", "Error on loading: " + theme.getUrlTheme());
                  me.printStackTrace();
          } catch(FileNotFoundException fe) {
                  fe.printStackTrace();
          } catch(IOException e) {
                  e.printStackTrace();
          }
  }
}
