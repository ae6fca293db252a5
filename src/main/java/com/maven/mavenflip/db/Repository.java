package com.maven.mavenflip.db;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteFullException;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import com.maven.mavenflip.MavenFlipApp;
import com.maven.mavenflip.R;
import com.maven.mavenflip.model.Banner;
import com.maven.mavenflip.model.Category;
import com.maven.mavenflip.model.Config;
import com.maven.mavenflip.model.Gallery;
import com.maven.mavenflip.model.Index;
import com.maven.mavenflip.model.Issue;
import com.maven.mavenflip.model.IssueCategory;
import com.maven.mavenflip.model.Link;
import com.maven.mavenflip.model.Media;
import com.maven.mavenflip.model.Page;
import com.maven.mavenflip.model.Permission;
import com.maven.mavenflip.model.Pic;
import com.maven.mavenflip.model.PostIt;
import com.maven.mavenflip.model.Publish;
import com.maven.mavenflip.model.RecursiveCategories;
import com.maven.mavenflip.model.Sound;
import com.maven.mavenflip.model.TextItem;
import com.maven.mavenflip.model.TextItemSearch;
import com.maven.mavenflip.model.User;
import com.maven.mavenflip.model.Video;
import com.maven.mavenflip.model.neoflipND.Favorite;
import com.maven.noticias.model.DrawerItem;
import com.maven.noticias.model.Labels;
import com.maven.noticias.model.News;
import com.maven.noticias.model.NewsThumb;

import java.text.Normalizer;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Holds one database handle for its whole lifetime. open() must run before any method that touches
 * the database field, because that field stays null until then. The synchronized methods lock on
 * this instance only, so two Repository objects do not serialise each other.
 */
public class Repository {

    /**
     * Set only by open(). Every query, insert, update and delete in the class goes through this
     * one handle, so closing it affects every method.
     */
    private SQLiteDatabase database;
    /**
     * Created in the constructor without opening anything. isOpen and closeDB ask it for its
     * readable database rather than reading the database field.
     */
    private DatabaseHelper dbHelper;
    /**
     * The column order here is the contract with cursorToPublish, which reads by index. searchtxt
     * at index 5 is fetched but never copied to the model, and adding or moving a name shifts
     * every later index.
     */
    private String[] allColumnsPublish = { "id", "cd", "title", "cover", "customer","searchtxt", "type", "category", "periodicity", "prefix", "about", "backgroundportrait", "backgroundlandscape", "lojaprodutourl" };

    /**
     * Read by position in cursorToIssue. These 33 names put especial at index 32, so any query
     * built from this list lets cursorToIssue fill that field.
     */
    private String[] allColumnsIssue = { "id", "ed", "number", "title", "periodicity", "date", "preview", "cover", "idMaven", "acesso", "id_publish", "download_status", "download_max", "download_actual", "datadesc", "datatxt", "searchtxt", "linkshare", "metatags", "description", "categorias", "price", "priceplay", "buy", "favority", "lastreadpage", "dataUpdate", "dataDownload", "sku", "adMagSmart", "auto", "bytes", "especial" };

    /**
     * Index i here is index i in cursorToPage; the 19 names run from id at 0 to svg at 18.
     * textContent is not in this list; only getPageText and searchWordInTextContent read it.
     */
    private String[] allColumnsPage = { "id", "ed", "image", "thumb", "width", "height", "pageid", "download", "download_thumb", "id_issue", "number", "texturl", "xmlurl", "html", "type", "favority", "download_text", "pdf", "svg" };

    /**
     * Each of the child-table column arrays from here down is read back by position in its
     * matching cursorToX method, so the order of names must stay in step with the indexes used
     * there.
     */
    private String[] allColumnsLink = { "id", "x", "y", "width", "height", "href", "id_page", "type", "icon" };

    private String[] allColumnsIndex = { "id", "title", "pageid", "number_page", "id_issue" };

    private String[] allColumnsGallery = { "id", "title", "x", "y", "width", "height", "id_page", "icon" };

    private String[] allColumnsPic = { "id", "title", "href", "id_gallery" };

    private String[] allColumnsVideo = { "id", "x", "y", "width", "height", "href", "id_page", "label", "online", "icon" };

    private String[] allColumnsSound = { "id", "x", "y", "width", "height", "href", "id_page", "icon" };

    private String[] allColumnsConfig = { "id", "key", "value" };

    /**
     * The x and y values at positions 2 and 3 are read as floats in cursorToPostIt, unlike the
     * integer coordinates of links, videos and sounds.
     */
    private String[] allColumnsPostIts = { "id", "text", "x", "y", "width", "height", "id_page", "postid" };

    private String[] allColumnsBanners = { "id", "width", "height", "link", "type", "src", "media", "place", "html", "id_page", "id_publish", "id_issue" };

    /**
     * Holds the three title columns. cursorToCategory picks index 2, 5 or 6 for the displayed
     * title according to the device language.
     */
    private String[] allColumnsCategory = { "id", "id_cat", "title", "image", "thumb", "title_en", "title_es" };

    private String[] allColumnsItemText = { "id", "x", "y", "width", "height", "px", "py", "pagew", "pageh", "id_page", "text" };

    /**
     * Only the category id is kept. The table acts as a set of known category ids, because
     * createRecursiveCategories refuses to add an id twice.
     */
    private String[] allColumnsCategoryRecursive = { "id_cat" };

    /**
     * One row per edition-category pair. id_issue holds the edition's server id (idMaven), not its
     * local row id, and the category searches join on exactly that value.
     */
    private String[] allColumnsIssueCategory = { "id_cat", "id_issue" };

    /**
     * Positions 0 to 24 feed cursorToNews. Position 7 holds the thumbnail's id, which is looked up
     * in newsthumb rather than stored inline.
     */
    private String[] allColumnsNews = { "importance", "summary", "publication_date", "id", "color", "title", "hook", "thumb", "url", "category", "comments_count", "favorite", "is_read", "timestamp", "categoryId", "bgcolor", "videoCapa", "caption", "publicationDateLabel", "bloqueioPaywall", "permiteComentarios", "permiteCompartilhar", "type", "videoCapaAutoPlay", "html" };
    private String[] allColumnsNewsUpdate = { "importance", "summary", "publication_date", "id", "color", "title", "hook", "thumb", "url", "category", "comments_count", "favorite", "is_read", "timestamp", "categoryId", "bgcolor", "videoCapa", "caption", "publicationDateLabel", "bloqueioPaywall", "permiteComentarios", "permiteCompartilhar", "type", "videoCapaAutoPlay", "html"};
    private String[] allColumnsNewsThumb = { "active", "path_thumb", "id", "creation_date", "path_media", "type_path", "bytes", "copyright", "type_media", "content_type", "name" };
    /**
     * Used by createUser's read-back. cursorToUser expects id, name, email, token, lastLogin,
     * type, avatar and status at indexes 0 to 7.
     */
    private String[] allColumnsUser = { "id", "name", "email", "token", "lastLogin", "type", "avatar", "status" };
    /**
     * Used by saveLabel's read-back. cursorToLabel reads id, name and value by position.
     */
    private String[] allColumnsLabel = { "id", "name", "value" };
    /**
     * Fixed at construction. It decides in open() whether a readable or a writable handle is
     * fetched.
     */
    private final Boolean readOnly;
    /**
     * Needed for resources (strings, integers and locale), for the application object's year,
     * month and config, and for building the storage-full dialog.
     */
    private Context context;
    /**
     * Only stores its arguments and creates the helper. No database is opened until open() is
     * called.
     */
    public Repository(Context context, Boolean readOnly) {
        this.dbHelper = new DatabaseHelper(context);
        this.context = context;
        this.readOnly = readOnly;
    }

    /**
     * Must be called before any data method. Write-ahead logging is switched on for whichever
     * handle was returned, which lets readers proceed while a writer holds a transaction.
     */
    public void open() throws SQLException {
        if (this.readOnly) {
            this.database = this.dbHelper.getReadableDatabase();
        } else {
            this.database = this.dbHelper.getWritableDatabase();
        }
        this.database.enableWriteAheadLogging();
    }

    /**
     * Used by the news, thumbnail, drawer, user and label code to close cursors in finally blocks.
     */
    public void closeCursor(Cursor cursor) {
        cursor.close();
    }

    /**
     * Checks the helper's readable database, not the field set by open().
     */
    public boolean isOpen(){
        SQLiteDatabase db = this.dbHelper.getReadableDatabase();
        return db.isOpen();
    }

    /**
     * Closes the helper's handle when it is open. The database field keeps its reference, so
     * open() has to run again before the data methods are used.
     */
    public void closeDB(){
        SQLiteDatabase db = this.dbHelper.getReadableDatabase();
        if( db != null && db.isOpen() ) {
            db.close();
        }
    }

    /**
     * Begins a transaction in IMMEDIATE mode, which still lets WAL readers go on. Android ties a
     * transaction to the thread that opened it, so each call must be matched by endTrans on the
     * same thread.
     */
    public void beginTran(){
        this.database.beginTransactionNonExclusive();
    }

    /**
     * Always marks the transaction successful before ending it, so everything done since beginTran
     * is committed; this pair offers no rollback path. Calling it with no transaction open makes
     * setTransactionSuccessful throw IllegalStateException.
     */
    public void endTrans(){
        this.database.setTransactionSuccessful();
        this.database.endTransaction();
    }

    /*PUBLISHS*/

    public Publish createPublish(Publish publish) {
        // Inserts the publication, then its banners with id_publish set to the new row id, and
        // returns the row read back by that id. searchtxt is built from customer and title run
        // through deAccent, so searches typed with or without accents match. A null customer or
        // title ends up as the text null inside it, because Java string concatenation turns null
        // into that word.
        ContentValues values = new ContentValues();
        values.put("cd", publish.getCd());
        values.put("title", publish.getTitulo());
        values.put("cover", publish.getCapa());
        values.put("customer", publish.getCliente());
        values.put("searchtxt", deAccent( publish.getCliente() + " " + publish.getTitulo() + " " + publish.getCliente() ));
        values.put("type", publish.getType());
        values.put("category", publish.getCategoria());
        values.put("periodicity", publish.getPeriodicidade());
        values.put("prefix", publish.getPrefix());
        values.put("about", publish.getSobre());
        values.put("backgroundportrait", publish.getBackgroundportrait());
        values.put("backgroundlandscape", publish.getBackgroundlandscape());
        values.put("lojaprodutourl", publish.getLojaProdutoUrl());
        // The row id returned here becomes the key for the banners and for the read-back below.
        long insertId = this.database.insert("publishs", null, values);
        for( Banner banner : publish.getBanners() ){
            banner.setIdPublish((int)insertId);
            createBanner(banner);
        }
        // Reading the row back returns the stored view of the publication, including its generated
        // id, rather than the object that was passed in.
        Cursor cursor = this.database.query("publishs", this.allColumnsPublish, " id = " + insertId, null, null, null, null);
        try {
            cursor.moveToFirst();
            return cursorToPublish(cursor);
        } finally {
            cursor.close();
        }
    }

    /**
     * Deletes only the publishs row matched by its local id. This method issues no delete for the
     * publication's banners or editions.
     */
    public void deletePublish(Publish publish) {
        long id = publish.getDbId();
        System.out.println("Comment deleted with id: " + id);
        this.database.delete("publishs", " id = " + id, null);
    }

    public void deleteAllPublishs() {
        this.database.delete("publishs", null, null);
    }

    /**
     * Upsert keyed on cd: the update sets every column except id, and when no row has this cd the
     * publication is created instead, banners included. On a match the row is read back by cd and
     * its banners are replaced wholesale, which keeps the banner set equal to the incoming list
     * instead of letting it grow on every refresh.
     */
    public Publish updatePublish(Publish publish) {
        ContentValues values = new ContentValues();
        values.put("cd", publish.getCd());
        values.put("title", publish.getTitulo());
        values.put("cover", publish.getCapa());
        values.put("customer", publish.getCliente());
        values.put("searchtxt", deAccent( publish.getCliente() + " " + publish.getTitulo() + " " + publish.getCliente()));
        values.put("type", publish.getType());
        values.put("category", publish.getCategoria());
        values.put("periodicity", publish.getPeriodicidade());
        values.put("prefix", publish.getPrefix());
        values.put("about", publish.getSobre());
        values.put("backgroundportrait", publish.getBackgroundportrait());
        values.put("backgroundlandscape", publish.getBackgroundlandscape());
        values.put("lojaprodutourl", publish.getLojaProdutoUrl());
        // The count of changed rows decides the path; 0 means no publication with this cd exists
        // yet.
        int i = this.database.update("publishs", values, "cd = '"+publish.getCd()+"'", null);
        Log.d("maven pubsli", "Atualizando ? "+publish.getCd()+" - "+publish.getTitulo()+" - " +i);
        if (i < 1) {
            return createPublish(publish);
        } else {
            Cursor cursor = this.database.query("publishs", this.allColumnsPublish, "cd = '"+publish.getCd()+"'", null, null, null, null);
            Publish p = null;
            try {
                cursor.moveToFirst();
                p = cursorToPublish(cursor);
            } finally{
                cursor.close();
            }

            if( p != null ) {
                // The old banners must be removed before the new ones are inserted; otherwise each
                // update would add another copy of every banner.
                deleteAllBannersPublish(p.getDbId() );
                for (Banner banner : publish.getBanners()) {
                    banner.setIdPublish(p.getDbId());
                    createBanner(banner);
                }
            }
            return p;
        }
    }

    public ArrayList<Publish> getAllPublish() {
        ArrayList<Publish> listPublish = new ArrayList();
        // No order by is given, so rows come back in SQLite's own order.
        Cursor cursor = this.database.query("publishs", this.allColumnsPublish, null, null, null, null, null);
        try {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                listPublish.add(cursorToPublish(cursor));
                cursor.moveToNext();
            }
        } finally{
            cursor.close();
        }
        return listPublish;
    }

    public ArrayList<Publish> getAllPublishByCategory( int categoria_id ) {
        ArrayList<Publish> listPublish = new ArrayList();
        // Compares the publication's numeric category column with the given id. Banners are not
        // attached here, unlike in getPublish and getPublishByCd.
        Cursor cursor = this.database.query("publishs", this.allColumnsPublish, "category = "+categoria_id, null, null, null, null);
        try {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                listPublish.add(cursorToPublish(cursor));
                cursor.moveToNext();
            }
        } finally{
            cursor.close();
        }
        return listPublish;
    }

    /**
     * An empty type means no type filter. The limit becomes SQLite's LIMIT clause: for example,
     * limit 6 with a given type returns at most six publications of that type, in table order.
     */
    public ArrayList<Publish> getPublishsLimit( int limit, String type ) {
        ArrayList<Publish> listPublish = new ArrayList();
        Cursor cursor;
        if( type.isEmpty() ) {
            cursor = this.database.query("publishs", this.allColumnsPublish, null, null, null, null, null, "" + limit);
        }else {
            cursor = this.database.query("publishs", this.allColumnsPublish, " type = '" + type + "'", null, null, null, null, "" + limit);
        }
        try {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                listPublish.add(cursorToPublish(cursor));
                cursor.moveToNext();
            }
        } finally{
            cursor.close();
        }
        return listPublish;
    }

    public ArrayList<Publish> getPublishsLimit( int limit ) {
        return getPublishsLimit( limit, "");
    }

    /**
     * cd is passed as a bound parameter. If several rows share the cd the loop keeps the last one,
     * and each row costs one extra banner query. Returns null when nothing matches.
     */
    public Publish getPublishByCd( String cd ) {
        Cursor cursor = this.database.query("publishs", this.allColumnsPublish, "cd = ?", new String[]{cd} , null, null, null);
        Publish p = null;
        try {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                p = cursorToPublish(cursor);
                ArrayList<Banner> banners = getAllPublishBanner( p.getDbId() );
                p.setBanners( banners );
                cursor.moveToNext();
            }
        } finally{
            cursor.close();
        }
        return p;
    }

    /**
     * Same shape as getPublishByCd, but keyed on the local id. Banners are fetched by the
     * requested id, and null is returned when that id is absent.
     */
    public Publish getPublish( int id ) {
        Cursor cursor = this.database.query("publishs", this.allColumnsPublish, "id = '"+id+"'", null, null, null, null);
        Publish publish = null;
        try {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                publish = cursorToPublish(cursor);
                ArrayList<Banner> banners = getAllPublishBanner(id);
                publish.setBanners(banners);
                cursor.moveToNext();
            }
        } finally{
            cursor.close();
        }
        return publish;
    }

    /**
     * Index 5, searchtxt, is not copied to the model; it exists only for the LIKE matching in the
     * search queries.
     */
    private Publish cursorToPublish(Cursor cursor) {
        Publish publish = new Publish();
        publish.setDbId(cursor.getInt(0));
        publish.setCd(cursor.getString(1));
        publish.setTitulo(cursor.getString(2));
        publish.setCapa(cursor.getString(3));
        publish.setCliente(cursor.getString(4));
        publish.setType(cursor.getString(6));
        publish.setCategoria(cursor.getInt(7));
        publish.setPeriodicidade(cursor.getString(8));
        publish.setPrefix(cursor.getString(9));
        publish.setSobre(cursor.getString(10));
        publish.setBackgroundportrait(cursor.getString(11));
        publish.setBackgroundlandscape(cursor.getString(12));
        publish.setLojaProdutoUrl(cursor.getString(13));
        return publish;
    }
	
	/*RECURSIVECATEGORIES*/

    public RecursiveCategories createRecursiveCategories(RecursiveCategories recursiveCategories) {
        // Inserts a category id once. When the id is already stored it returns null without
        // writing; otherwise it returns the row read back by id_cat, so callers can tell a new id
        // from a known one by the null result.
        ContentValues values = new ContentValues();
        values.put("id_cat", recursiveCategories.getId_cat());
        // The existence check runs before the insert, so a repeated id returns early instead of
        // adding a second row.
        Cursor cursor = this.database.query( "recursivecategories", this.allColumnsCategoryRecursive, " id_cat = " + recursiveCategories.getId_cat(), null, null, null, null);
        try {
            if (cursor.getCount() > 0) {
                return null;
            }
        } finally {
            cursor.close();
        }
        long insertId = this.database.insert("recursivecategories", null, values);
        cursor =  this.database.query("recursivecategories", this.allColumnsCategoryRecursive, " id_cat = " + recursiveCategories.getId_cat(), null, null, null, null);
        try {
            cursor.moveToFirst();
            return cursorToRecursiveCategories(cursor);
        } finally {
            cursor.close();
        }
    }

    /*ISSUECATEGORY*/

    public IssueCategory createIssueCategory(IssueCategory issueCategory) {
        // Same insert-once rule for an edition-category pair: returns null when the pair already
        // exists, or the stored pair after inserting it.
        ContentValues values = new ContentValues();
        values.put("id_cat", issueCategory.getId_cat());
        values.put("id_issue", issueCategory.getId_issue());
        Cursor cursor = this.database.query("issue_category", this.allColumnsIssueCategory, " id_cat = " + issueCategory.getId_cat() + " AND " + "id_issue = " + issueCategory.getId_issue(), null, null, null, null);
        try {
            if (cursor.getCount() > 0) {
                return null;
            }
        } finally {
            cursor.close();
        }
        long insertId = this.database.insert("issue_category", null, values);
        cursor =  this.database.query("issue_category", this.allColumnsIssueCategory,  " id_cat = " + issueCategory.getId_cat() + " AND " + "id_issue = " + issueCategory.getId_issue(), null, null, null, null);
        IssueCategory issueCategory1 = null;
        try {
            cursor.moveToFirst();
            issueCategory1 = cursorToIssueCategory(cursor);
        } finally {
            cursor.close();
        }
        if( issueCategory1 != null ) Log.d("ISSUECATEGORY", "insert id_cat = " + issueCategory1.getId_cat() + " id_issue = " + issueCategory1.getId_issue());
        return issueCategory1;
    }

    /**
     * Parses the edition's comma-separated categorias text; for example, "3, 7" gives ids 3 and 7
     * after trimming. For each id it records the id in recursivecategories and the pair (id, the
     * edition's getId value) in issue_category. A parse error stops the remaining ids, because the
     * single catch wraps the whole loop, and the error is only printed. Null or empty categorias
     * writes nothing.
     */
    private void createCategoriesAndIssueCategories(Issue issue) {
        try {
            if (issue.getCategorias() != null && !issue.getCategorias().isEmpty()) {
                String s = issue.getCategorias();
                ArrayList<String> listCategories = new ArrayList<String>(Arrays.asList(s.split(",")));
                for (String categorie : listCategories) {
                    createRecursiveCategories( new RecursiveCategories( Integer .valueOf(categorie.trim()) ) );
                    IssueCategory issueCategory = new IssueCategory();
                    // getId is the value stored as idMaven, which is what the i.idMaven =
                    // c.id_issue joins in the category searches compare against.
                    issueCategory.setId_issue(Integer.valueOf(issue.getId()));
                    issueCategory.setId_cat(Integer.valueOf(categorie.trim()));
                    createIssueCategory(issueCategory);
                }
            }
        } catch( Exception e ){
            e.printStackTrace();
        }
    }
	/*ISSUES*/

    public Issue createIssue(Issue issue) {
        // Inserts every column the model carries except lastreadpage, reads the new row back by
        // its id, and only then records the category links. searchtxt joins number, title,
        // datadesc and datatxt after deAccent, so the edition number and its date text can be
        // found by the free-text search too.
        ContentValues values = new ContentValues();
        values.put("ed", issue.getEd());
        values.put("number", issue.getNumero());
        values.put("title", issue.getTitulo());
        values.put("periodicity", issue.getPeriodicidade());
        values.put("date", issue.getData());
        values.put("preview", issue.getPreview());
        values.put("cover", issue.getCapaedicao());
        values.put("idMaven", issue.getId());
        values.put("acesso", issue.getAcesso());
        values.put("id_publish", issue.getIdPublish());
        values.put("download_status", issue.getDownloadStatus());
        values.put("download_max", issue.getDownloadMax());
        values.put("download_actual", issue.getDownloadActual());
        values.put("datadesc", issue.getDataDesc());
        values.put("datatxt", issue.getDataText());
        values.put("searchtxt", deAccent( issue.getNumero()+" "+issue.getTitulo()+" "+issue.getDataDesc()+" "+issue.getDataText() ));
        values.put("linkshare", issue.getLinkshare());
        values.put("metatags", issue.getMetatags());
        values.put("description", issue.getDescription());
        values.put("price", issue.getPrice());
        values.put("priceplay", issue.getPricePlay());
        values.put("buy", issue.getBuy());
        values.put("favority", issue.getFavority());
        values.put("dataUpdate", issue.getDataUpdate());
        values.put("dataDownload", issue.getDataDownload());
        values.put("sku", issue.getSku());
        values.put("adMagSmart", issue.getAdMagSmart());
        values.put("auto", issue.getAuto());
        values.put("bytes", issue.getBytes());
        values.put("especial", issue.getEspecial());
        values.put("categorias", issue.getCategorias());
        long insertId = this.database.insert("issues", null, values);
        Cursor cursor = this.database.query("issues", this.allColumnsIssue, " id = " + insertId, null, null, null, null);
        Issue i = null;
        try {
            cursor.moveToFirst();
            i = cursorToIssue(cursor);
        } finally {
            cursor.close();
        }

        // The category links come from the passed model, so its categorias text is used exactly as
        // given.
        createCategoriesAndIssueCategories(issue);

        return i;
    }

    public void deleteIssue(Issue issue) {
        long id = issue.getDbId();
        System.out.println("Comment deleted with id: " + id);
        this.database.delete("issues", " id = " + id, null);
    }

    /**
     * Removes all editions of one publication, matched on the local publishs id.
     */
    public void deleteAllIssues( int id_publish) {
        this.database.delete("issues", " id_publish = " + id_publish, null);
    }

    /**
     * Upsert keyed on id_publish plus ed. Download progress, favority, lastreadpage, especial and
     * categorias are left out of the update, so their stored values survive; a miss creates the
     * edition with all of them. After a hit, category links are added (existing pairs are
     * skipped), and the row is re-read by ed alone, which returns the first row with that ed in
     * any publication.
     */
    public Issue updateIssue(Issue issue) {
        ContentValues values = new ContentValues();
        values.put("ed", issue.getEd());
        values.put("number", issue.getNumero());
        values.put("title", issue.getTitulo());
        values.put("periodicity", issue.getPeriodicidade());
        values.put("date", issue.getData());
        values.put("preview", issue.getPreview());
        values.put("cover", issue.getCapaedicao());
        values.put("idMaven", issue.getId());
        values.put("acesso", issue.getAcesso());
        values.put("id_publish", issue.getIdPublish());
        values.put("datadesc", issue.getDataDesc());
        values.put("datatxt", issue.getDataText());
        values.put("searchtxt", deAccent( issue.getNumero()+" "+issue.getTitulo()+" "+issue.getDataDesc()+" "+issue.getDataText() ));
        values.put("linkshare", issue.getLinkshare());
        values.put("metatags", issue.getMetatags());
        values.put("description", issue.getDescription());
        values.put("price", issue.getPrice());
        values.put("priceplay", issue.getPricePlay());
        values.put("buy", issue.getBuy());
        values.put("dataUpdate", issue.getDataUpdate());
        values.put("dataDownload", issue.getDataDownload());
        values.put("sku", issue.getSku());
        values.put("adMagSmart", issue.getAdMagSmart());
        values.put("auto", issue.getAuto());
        values.put("bytes", issue.getBytes());
        int i = this.database.update("issues", values, "id_publish = " + issue.getIdPublish() + " and ed = '" + issue.getEd() + "'", null);
        if (i < 1) {
            return createIssue(issue);
        } else {
            createCategoriesAndIssueCategories(issue);
            Cursor cursor = this.database.query("issues", this.allColumnsIssue, "ed = '" + issue.getEd() + "'", null, null, null, null);
            try {
                cursor.moveToFirst();
                return cursorToIssue(cursor);
            } finally {
                cursor.close();
            }
        }
    }

    /**
     * Writes only the download columns and dataDownload, inside its own non-exclusive transaction.
     * The transaction commits once setTransactionSuccessful has run and rolls back if anything
     * throws before that. A miss inserts the whole edition and returns it at once; otherwise the
     * final read-back by ed runs after the transaction has ended.
     */
    public Issue updateIssueDownload(Issue issue) {
        ContentValues values = new ContentValues();
        values.put("download_status", issue.getDownloadStatus());
        values.put("download_max", issue.getDownloadMax());
        values.put("download_actual", issue.getDownloadActual());
        values.put("dataDownload", issue.getDataDownload());
        this.database.beginTransactionNonExclusive();
        try {
            int i = this.database.update("issues", values, "id_publish = " + issue.getIdPublish() + " and ed = '" + issue.getEd() + "'", null);
            if (i < 1) {
                Issue i2 = createIssue(issue);
                // Both category helpers skip rows that already exist, so this second pass over the
                // links that createIssue has just written adds nothing new.
                createCategoriesAndIssueCategories(i2);
                this.database.setTransactionSuccessful();
                return i2;
            } else {
                createCategoriesAndIssueCategories(issue);
                this.database.setTransactionSuccessful();
            }
        } finally {
            this.database.endTransaction();
        }
        Cursor cursor = this.database.query("issues", this.allColumnsIssue, "ed = '" + issue.getEd() + "'", null, null, null, null);
        try {
            cursor.moveToFirst();
            Issue i = cursorToIssue(cursor);
            return i;
        } finally {
            cursor.close();
        }
    }

    /**
     * The same transactional upsert as updateIssueDownload, but for the auto flag alone; a miss
     * creates the whole edition.
     */
    public Issue updateIssueAuto(Issue issue) {
        ContentValues values = new ContentValues();
        values.put("auto", issue.getAuto());
        this.database.beginTransactionNonExclusive();
        try {
            int i = this.database.update("issues", values, "id_publish = " + issue.getIdPublish() + " and ed = '" + issue.getEd() + "'", null);
            if (i < 1) {
                Issue i2 = createIssue(issue);
                createCategoriesAndIssueCategories(i2);
                this.database.setTransactionSuccessful();
                return i2;
            } else {
                Log.d("1236", "auto da issue é "+issue.getAuto()+": "+issue.getTitulo());
                this.database.setTransactionSuccessful();
            }
        } finally {
            this.database.endTransaction();
        }
        Cursor cursor = this.database.query("issues", this.allColumnsIssue, "ed = '" + issue.getEd() + "'", null, null, null, null);
        try {
            cursor.moveToFirst();
            Issue i = cursorToIssue(cursor);
            return i;
        } finally {
            cursor.close();
        }
    }

    /**
     * Recomputes an edition's download progress from its pages and stores it in download_actual.
     * download/2 and download_text/2 are integer divisions when the columns hold integers, and the
     * summed download part is multiplied by 7. For example, one page with download 2,
     * download_thumb 1 and download_text 2 gives 1*7 + 1 + 1 = 9. A total of 0, or no pages,
     * returns 0 without writing, so a stored value is never reset to 0 here.
     */
    public synchronized int updateIssueDownloadActual( int id_issue ) {
        Cursor cursor = null;
        int downloadActual = 0;
        try {
            // The group by id_issue, together with the single-edition filter, yields at most one
            // row, so the loop runs once or not at all.
            String query = "select sum(download/2)*7, sum(download_thumb), sum(download_text/2) from pages p where p.id_issue = " + id_issue + " group by id_issue ";
            cursor = this.database.rawQuery(query, null);
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                downloadActual = cursor.getInt(0) + cursor.getInt(1) + cursor.getInt(2);
                cursor.moveToNext();
            }
        } finally{
            cursor.close();
        }
        if( downloadActual > 0 ) {
            ContentValues values = new ContentValues();
            values.put("download_actual", downloadActual);
            this.database.update("issues", values, "id = " + id_issue, null);
            return downloadActual;
        } else {
            return 0;
        }
    }

    /**
     * Stores only the favority flag, matched by id_publish and ed. A miss inserts the full
     * edition; a hit re-reads the row by ed alone.
     */
    public Issue updateFavIssue(Issue issue) {
        ContentValues values = new ContentValues();
        values.put("favority", issue.getFavority());
        int i = this.database.update("issues", values, "id_publish = " + issue.getIdPublish() + " and ed = '" + issue.getEd() + "'", null);
        if (i < 1) {
            return createIssue(issue);
        }
        Cursor cursor = this.database.query("issues", this.allColumnsIssue, "ed = '" + issue.getEd() + "'", null, null, null, null);
        try {
            cursor.moveToFirst();
            return cursorToIssue(cursor);
        } finally {
            cursor.close();
        }
    }

    /**
     * The same pattern for the last page read: only lastreadpage is written, and a miss creates
     * the edition.
     */
    public Issue updateLastPageReadIssue(Issue issue) {
        ContentValues values = new ContentValues();
        values.put("lastreadpage", issue.getLastreadpage());
        int i = this.database.update("issues", values, "id_publish = " + issue.getIdPublish() + " and ed = '" + issue.getEd() + "'", null);
        if (i < 1) {
            return createIssue(issue);
        }
        Cursor cursor = this.database.query("issues", this.allColumnsIssue, "ed = '" + issue.getEd() + "'", null, null, null, null);
        try {
            cursor.moveToFirst();
            return cursorToIssue(cursor);
        } finally {
            cursor.close();
        }
    }

    /**
     * Keyed on sku instead of ed, and writes only priceplay and buy. When no edition has this sku,
     * the full edition is created from the object.
     */
    public Issue updateIssuePricePlayBySku(Issue issue) {
        ContentValues values = new ContentValues();
        values.put("priceplay", issue.getPricePlay());
        values.put("buy", issue.getBuy());
        int i = this.database.update("issues", values, " sku = '" + issue.getSku() + "'", null);
        if (i < 1) {
            return createIssue(issue);
        }
        Cursor cursor = this.database.query("issues", this.allColumnsIssue, "sku = '" + issue.getSku() + "'", null, null, null, null);
        try {
            cursor.moveToFirst();
            return cursorToIssue(cursor);
        } finally {
            cursor.close();
        }
    }

    /**
     * Catalogue refresh upsert keyed on id_publish plus ed. It writes the server-side fields,
     * including categorias, auto, bytes and especial. It leaves download progress, buy, priceplay,
     * favority, lastreadpage and dataDownload as stored, so a refresh does not reset the local
     * reading and download state.
     */
    public Issue updateIssueFromXML(Issue issue) {
        ContentValues values = new ContentValues();
        values.put("ed", issue.getEd());
        values.put("number", issue.getNumero());
        values.put("title", issue.getTitulo());
        values.put("periodicity", issue.getPeriodicidade());
        values.put("date", issue.getData());
        values.put("preview", issue.getPreview());
        values.put("cover", issue.getCapaedicao());
        values.put("idMaven", issue.getId());
        values.put("acesso", issue.getAcesso());
        values.put("id_publish", issue.getIdPublish());
        values.put("datadesc", issue.getDataDesc());
        values.put("datatxt", issue.getDataText());
        values.put("searchtxt", deAccent( issue.getNumero()+" "+issue.getTitulo()+" "+issue.getDataDesc()+" "+issue.getDataText() ));
        values.put("linkshare", issue.getLinkshare());
        values.put("metatags", issue.getMetatags());
        values.put("description", issue.getDescription());
        values.put("price", issue.getPrice());
        values.put("dataUpdate", issue.getDataUpdate());
        values.put("sku", issue.getSku());
        values.put("adMagSmart", issue.getAdMagSmart());
        values.put("categorias", issue.getCategorias());
        values.put("auto", issue.getAuto());
        values.put("bytes", issue.getBytes());
        values.put("especial", issue.getEspecial());
        int i = this.database.update("issues", values, "id_publish = " + issue.getIdPublish() + " and ed = '" + issue.getEd() + "'", null);

        if (i < 1) {
            Log.d("maven", "Nao encontrei issue, criando nova "+issue.getTitulo()+"|"+ issue.getCapaedicao());
            return createIssue(issue);
        } else {
            createCategoriesAndIssueCategories(issue);
            Cursor cursor = this.database.query("issues", this.allColumnsIssue, "ed = '" + issue.getEd() + "'", null, null, null, null);
            try {
                cursor.moveToFirst();
                return cursorToIssue(cursor);
            } finally {
                cursor.close();
            }
        }
    }

    /**
     * Returns the editions of one publication in table order, each stamped with the publication's
     * cd. getPublish also loads that publication's banners, which costs one more query.
     */
    public ArrayList<Issue> getAllIssue( int id_publish ) {
        Publish publish = getPublish( id_publish );
        ArrayList<Issue> listIssue = new ArrayList();
        Cursor cursor = this.database.query("issues", this.allColumnsIssue, "id_publish = " + id_publish, null, null, null, null);
        try {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                Issue i = cursorToIssue(cursor);
                i.setCd( publish.getCd() );
                listIssue.add(i);
                cursor.moveToNext();
            }
        } finally{
            cursor.close();
        }
        return listIssue;
    }

    /**
     * Returns the editions of one publication whose date falls in the period chosen on the
     * application object: month 0 takes the whole year, and months 1 to 12 take one calendar
     * month. The bounds are written as text with a fixed -0300 offset and parsed to milliseconds
     * to match the date column. For example, month 3 runs from year-03-01 00:00-0300 to year-04-01
     * 00:00-0300. Both bounds are inclusive, and results come newest first.
     */
    public ArrayList<Issue> getAllIssueByDate( int id_publish ) {
        Publish publish = getPublish( id_publish );
        ArrayList<Issue> listIssue = new ArrayList();
        MavenFlipApp app = (MavenFlipApp)context.getApplicationContext();
        final String old_format = "yyyy-MM-dd HH:mmZ";

        String init, end;

        if( app.month == 0 ){
            init = app.year+"-01-01 00:00-0300";
            end = (app.year + 1) +"-01-01 00:00-0300";
        }else {
            // Months below 10 get a leading zero so the text fits the yyyy-MM part of the pattern.
            if (app.month < 10)
                init = app.year + "-0" + app.month + "-01 00:00-0300";
            else
                init = app.year + "-" + app.month + "-01 00:00-0300";

            // December is the only month whose end bound moves to the next year.
            if (app.month == 12) {
                end = (app.year + 1) + "-01-01 00:00-0300";
            } else if (app.month < 10) {
                end = app.year + "-0" + (app.month + 1) + "-01 00:00-0300";
            } else {
                end = app.year + "-" + (app.month + 1) + "-01 00:00-0300";
            }
        }

        Date dateInit = null, dateEnd = null;
        SimpleDateFormat d;
        d = new SimpleDateFormat(old_format);
        try {
            dateInit = d.parse(init);
            dateEnd = d.parse(end);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        long timeI = dateInit.getTime();
        long timeE = dateEnd.getTime();

        // Without a stored publication the query is skipped and the list stays empty.
        if( publish != null && publish.getDbId() > 0 ) {
            Cursor cursor = this.database.query("issues", this.allColumnsIssue, "date >= " + timeI + " AND  date <= " + timeE + " AND id_publish = " + id_publish, null, null, null, " date desc");

            try {
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    Issue i = cursorToIssue(cursor);
                    i.setCd(publish.getCd());
                    listIssue.add(i);
                    cursor.moveToNext();
                }
            } finally {
                cursor.close();
            }
        }
        return listIssue;
    }

    /**
     * Returns the newest editions from the last N days, where N comes from the days_news integer
     * resource, capped at 20 by date descending. A non-empty type keeps only editions whose
     * publication has that type, through a subquery on publishs.
     */
    public ArrayList<Issue> getAllNewsIssues(String type) {
        ArrayList<Issue> listIssue = new ArrayList();

        // Calendar.add with a negative day count moves back across month and year boundaries, so
        // the cut-off is always exactly N days before now.
        Calendar calendar   = Calendar.getInstance();
        calendar.add(Calendar.DATE, -context.getResources().getInteger(R.integer.days_news));

        String dateDaysAgo = ""+calendar.getTimeInMillis();
        Cursor cursor;
        if (type.isEmpty()) {
            // The limit of 20 is passed as text to the LIMIT clause and applies after the
            // date-descending order, so the 20 newest are kept.
            cursor = this.database.query("issues", this.allColumnsIssue, "date > " + dateDaysAgo + "", null, null, null, "date desc", "20");
        }else {
            cursor = this.database.query("issues", this.allColumnsIssue,
                    "date > " + dateDaysAgo + " and id_publish in ( select id from publishs where type = '" + type + "' )",
                    null, null, null, "date desc", "20");
        }
        try {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                listIssue.add(cursorToIssue(cursor));
                cursor.moveToNext();
            }
        } finally{
            cursor.close();
        }
        return listIssue;
    }

    public ArrayList<Issue> getAllNewsIssues() {
        return getAllNewsIssues("");
    }

    /**
     * Only editions whose favority is exactly 1 are returned, newest first.
     */
    public ArrayList<Issue> getAllFavIssues() {
        ArrayList<Issue> listIssue = new ArrayList();
        Cursor cursor = this.database.query("issues", this.allColumnsIssue, "favority = 1", null, null, null, "date desc");
        try {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                listIssue.add(cursorToIssue(cursor));
                cursor.moveToNext();
            }
        } finally{
            cursor.close();
        }
        return listIssue;
    }

    public ArrayList<Issue> getAllIssue() {
        ArrayList<Issue> listIssue = new ArrayList();
        Cursor cursor = this.database.query("issues", this.allColumnsIssue, null, null, null, null, " date desc");
        try {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                listIssue.add(cursorToIssue(cursor));
                cursor.moveToNext();
            }
        } finally{
            cursor.close();
        }
        return listIssue;
    }

    /**
     * Returns the newest edition, by date, of the publication with this cd, with cd stamped on it.
     * Returns null when the publication is not stored.
     */
    public Issue getFirstIssue( String cd ){
        Publish publish = getPublishByCd( cd );
        Issue i = null;
        if( publish != null && publish.getDbId() > 0 ) {
            Cursor cursor = this.database.query("issues", this.allColumnsIssue, "id_publish = " + publish.getDbId(), null, null, null, " date desc");
            try {
                cursor.moveToFirst();
                i = cursorToIssue(cursor);
                i.setCd(cd);
            } finally {
                cursor.close();
            }
        }
        return i;
    }

    /**
     * Returns all editions of the publication newest first, minus the newest one, which is removed
     * after the list is built. A publication with a single edition gives an empty list.
     */
    public ArrayList<Issue> getAllIssueBlur( String cd ) {
        Publish publish = getPublishByCd( cd );
        ArrayList<Issue> listIssue = new ArrayList();
        if( publish != null && publish.getDbId() > 0 ) {
            Cursor cursor = this.database.query("issues", this.allColumnsIssue, "id_publish = " + publish.getDbId(), null, null, null, " date desc");
            try {
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    Issue i = cursorToIssue(cursor);
                    i.setCd(cd);
                    listIssue.add(i);
                    cursor.moveToNext();
                }
            } finally {
                cursor.close();
            }
        }
        if (!listIssue.isEmpty()) {
            listIssue.remove(0);
        }
        return listIssue;
    }

    /**
     * Same query as getAllIssueBlur, but keeps the newest edition.
     */
    public ArrayList<Issue> getAllIssue( String cd ) {
        Publish publish = getPublishByCd( cd );
        ArrayList<Issue> listIssue = new ArrayList();
        if( publish != null && publish.getDbId() > 0 ) {
            Cursor cursor = null;
            try {
                cursor = this.database.query("issues", this.allColumnsIssue, "id_publish = " + publish.getDbId(), null, null, null, " date desc");
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    Issue i = cursorToIssue(cursor);
                    i.setCd(cd);
                    listIssue.add(i);
                    cursor.moveToNext();
                }
            } finally {
                cursor.close();
            }
        }
        return listIssue;
    }

    public ArrayList<Issue> searchInIssues(String text, String type) {
        return searchInIssues(text, type, "");
    }

    public ArrayList<Issue> searchInIssues(String text, String type, String cd) {
        ArrayList<Issue> listIssue = new ArrayList();
        ArrayList<String> args = new ArrayList<>();

        String[] terms = deAccent(text).split(" ");
        String ands = "1 = 1 ";
        for( String term : terms ){
            ands += " and ( p.searchtxt like ? or i.searchtxt like ? ) ";
            args.add("%"+term+"%");
            args.add("%"+term+"%");
        }

        // The capitalised Type resolves to publishs.type, because SQLite column names ignore case
        // and only publishs has a type column in this join.
        if( !type.equals("Todos") ){
            ands += " and Type = ? ";
            args.add(type);
        }

        String query = "select i.id, i.ed, i.number, i.title, i.periodicity, i.date, i.preview, i.cover, i.idMaven, i.acesso, i.id_publish, i.download_status, i.download_max, i.download_actual, i.datadesc, i.datatxt, i.searchtxt, i.linkshare, i.metatags, i.description, i.categorias, i.price, i.priceplay, i.buy, i.favority, i.lastreadpage, i.dataUpdate, i.dataDownload, i.sku, i.adMagSmart, i.auto, i.bytes from issues i, publishs p where p.id = i.id_publish and (";

        // The cd filter joins the same parenthesised group as the terms; although the query prefix
        // is already built, the group is appended only afterwards, so the filter still lands
        // inside the where clause.
        if( !cd.isEmpty() ){
            ands += " and p.cd = ? ";
            args.add(cd);
        }
        query += ands + " ) ";

        Cursor cursor = this.database.rawQuery(query, args.toArray(new String[0]));

        try {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                listIssue.add(cursorToIssue(cursor));
                cursor.moveToNext();
            }
        } finally{
            cursor.close();
        }

        return listIssue;
    }

    /**
     * Like searchInIssues, but limited to editions linked through issue_category to any of the
     * given category ids. The ids are joined with commas, so [3, 7] gives in (3,7); an empty list
     * gives in (), which SQLite accepts and which matches nothing. distinct keeps an edition once
     * when several of the listed categories link to it.
     */
    public ArrayList<Issue> searchInIssuesByCategory(String text, String type, String cd, int publishCategory, ArrayList<Integer> categories) {

        String list = "";

        for (int i = 0; i < categories.size(); i++) {
            list += categories.get(i).toString();
            if (i < categories.size() - 1) {
                list += ",";
            }
        }

        Log.d("CATEGORIESSTRING", list);

        ArrayList<Issue> listIssue = new ArrayList();
        ArrayList<String> args = new ArrayList<>();

        String query = "select distinct i.id, i.ed, i.number, i.title, i.periodicity, i.date, i.preview, i.cover, i.idMaven, i.acesso, i.id_publish, i.download_status, i.download_max, i.download_actual, i.datadesc, i.datatxt, i.searchtxt, i.linkshare, i.metatags, i.description, i.categorias, i.price, i.priceplay, i.buy, i.favority, i.lastreadpage, i.dataUpdate, i.dataDownload, i.sku, i.adMagSmart, i.auto, i.bytes from issues i, publishs p, issue_category c where i.idMaven = c.id_issue and c.id_cat in ("+list+") and p.id = i.id_publish and (";

        String[] terms = deAccent(text).split(" ");
        String ands = "1 = 1 ";
        for ( String term : terms ){
            ands += " and ( p.searchtxt like ? or i.searchtxt like ? ) ";
            args.add("%"+term+"%");
            args.add("%"+term+"%");
        }

        if( !type.equals("Todos") ){
            ands += " and Type = ? ";
            args.add(type);
        }

        if( !cd.isEmpty() ){
            ands += " and p.cd = ? ";
            args.add(cd);
        }

        query += ands + " ) ";

        Cursor cursor = this.database.rawQuery(query, args.toArray(new String[0]));

        try {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                listIssue.add(cursorToIssue(cursor));
                cursor.moveToNext();
            }
        } finally{
            cursor.close();
        }

        return listIssue;
    }

    /**
     * Returns editions of every publication in the selected year or month, newest first. Unlike
     * the per-publication versions, the upper bound here is exclusive, so an edition dated exactly
     * at the start of the next period is left out.
     */
    public ArrayList<Issue> searchIssueByDate(){
        MavenFlipApp app = (MavenFlipApp)context.getApplicationContext();
        final String old_format = "yyyy-MM-dd HH:mmZ";

        String init, end;

        if( app.month == 0 ){
            init = app.year+"-01-01 00:00-0300";
            end = (app.year + 1) +"-01-01 00:00-0300";
        }else {
            if (app.month < 10)
                init = app.year + "-0" + app.month + "-01 00:00-0300";
            else
                init = app.year + "-" + app.month + "-01 00:00-0300";

            if (app.month == 12) {
                end = (app.year + 1) + "-01-01 00:00-0300";
            } else if (app.month < 10) {
                end = app.year + "-0" + (app.month + 1) + "-01 00:00-0300";
            } else {
                end = app.year + "-" + (app.month + 1) + "-01 00:00-0300";
            }
        }

        Date dateInit = null, dateEnd = null;
        SimpleDateFormat d;
        d = new SimpleDateFormat(old_format);
        try {
            dateInit = d.parse(init);
            dateEnd = d.parse(end);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        long timeI = dateInit.getTime();
        long timeE = dateEnd.getTime();

        ArrayList<Issue> listIssue = new ArrayList();
        Cursor cursor = this.database.query("issues", this.allColumnsIssue, "date >= " + timeI + " AND  date < " + timeE , null, null, null, " date desc");

        try {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                Issue i = cursorToIssue(cursor);
                listIssue.add(i);
                cursor.moveToNext();
            }
        } finally{
            cursor.close();
        }
        return listIssue;
    }

    /**
     * Returns editions linked to one category, matched through the server id. createIssueCategory
     * keeps pairs unique, so an edition written through it appears at most once.
     */
    public ArrayList<Issue> searchIssueByCategory(int id_cat
    ){

        ArrayList<Issue> listIssue = new ArrayList();

        String query = "select i.id, i.ed, i.number, i.title, i.periodicity, i.date, i.preview, i.cover, i.idMaven, i.acesso, i.id_publish, i.download_status, i.download_max, i.download_actual, i.datadesc, i.datatxt, i.searchtxt, i.linkshare, i.metatags, i.description, i.categorias, i.price, i.priceplay, i.buy, i.favority, i.lastreadpage, i.dataUpdate, i.dataDownload, i.sku, i.adMagSmart, i.auto, i.bytes from issues i, issue_category p where i.idMaven = p.id_issue and p.id_cat = "+id_cat;

        Cursor cursor = this.database.rawQuery(query, null);

        try {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                listIssue.add(cursorToIssue(cursor));
                cursor.moveToNext();
            }
        } finally{
            cursor.close();
        }
        return listIssue;
    }

    /**
     * The same category filter, narrowed to one publication by its local id. The publication with
     * this cd has to be stored for its id to be read.
     */
    public ArrayList<Issue> searchIssueByCategory(int id_cat, String cd){
        Publish publish = getPublishByCd( cd );
        ArrayList<Issue> listIssue = new ArrayList();

        String query = "select i.id, i.ed, i.number, i.title, i.periodicity, i.date, i.preview, i.cover, i.idMaven, i.acesso, i.id_publish, i.download_status, i.download_max, i.download_actual, i.datadesc, i.datatxt, i.searchtxt, i.linkshare, i.metatags, i.description, i.categorias, i.price, i.priceplay, i.buy, i.favority, i.lastreadpage, i.dataUpdate, i.dataDownload, i.sku, i.adMagSmart, i.auto, i.bytes from issues i, issue_category p where i.idMaven = p.id_issue and p.id_cat = "+id_cat + " and i.id_publish = "+publish.getDbId();

        Cursor cursor = this.database.rawQuery(query, null);

        try {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                listIssue.add(cursorToIssue(cursor));
                cursor.moveToNext();
            }
        } finally{
            Log.e("FINALLY", "");
            cursor.close();
        }
        return listIssue;
    }

    public ArrayList<Issue> searchIssueByDateAndCategory(int id_cat, String cd){
        // Issues of the selected month (or year) in the given category and publish
        Publish publish = getPublishByCd( cd );
        // The period bounds are built exactly as in getAllIssueByDate, and the query treats both
        // ends as inclusive.
        MavenFlipApp app = (MavenFlipApp)context.getApplicationContext();
        final String old_format = "yyyy-MM-dd HH:mmZ";

        String init, end;

        if( app.month == 0 ){
            init = app.year+"-01-01 00:00-0300";
            end = (app.year + 1) +"-01-01 00:00-0300";
        }else {
            if (app.month < 10)
                init = app.year + "-0" + app.month + "-01 00:00-0300";
            else
                init = app.year + "-" + app.month + "-01 00:00-0300";

            if (app.month == 12) {
                end = (app.year + 1) + "-01-01 00:00-0300";
            } else if (app.month < 10) {
                end = app.year + "-0" + (app.month + 1) + "-01 00:00-0300";
            } else {
                end = app.year + "-" + (app.month + 1) + "-01 00:00-0300";
            }
        }

        Date dateInit = null, dateEnd = null;
        SimpleDateFormat d;
        d = new SimpleDateFormat(old_format);
        try {
            dateInit = d.parse(init);
            dateEnd = d.parse(end);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        long timeI = dateInit.getTime();
        long timeE = dateEnd.getTime();

        ArrayList<Issue> listIssue = new ArrayList();

        String query = "select i.id, i.ed, i.number, i.title, i.periodicity, i.date, i.preview, i.cover, i.idMaven, i.acesso, i.id_publish, i.download_status, i.download_max, i.download_actual, i.datadesc, i.datatxt, i.searchtxt, i.linkshare, i.metatags, i.description, i.categorias, i.price, i.priceplay, i.buy, i.favority, i.lastreadpage, i.dataUpdate, i.dataDownload, i.sku, i.adMagSmart, i.auto, i.bytes from issues i, issue_category p where i.idMaven = p.id_issue and p.id_cat = "+id_cat + " and i.id_publish = "+publish.getDbId() + " and date >= " + timeI + " AND  date <= " + timeE ;

        Cursor cursor = this.database.rawQuery(query, null);

        try {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                listIssue.add(cursorToIssue(cursor));
                cursor.moveToNext();
            }
        } finally{
            Log.e("FINALLY", "");
            cursor.close();
        }

        return listIssue;
    }

    /**
     * Category plus period filter across all publications, with the same text-built bounds, both
     * inclusive.
     */
    public ArrayList<Issue> searchIssueByDateAndCategory(int id_cat){

        MavenFlipApp app = (MavenFlipApp)context.getApplicationContext();
        final String old_format = "yyyy-MM-dd HH:mmZ";

        String init, end;

        if( app.month == 0 ){
            init = app.year+"-01-01 00:00-0300";
            end = (app.year + 1) +"-01-01 00:00-0300";
        }else {
            if (app.month < 10)
                init = app.year + "-0" + app.month + "-01 00:00-0300";
            else
                init = app.year + "-" + app.month + "-01 00:00-0300";

            if (app.month == 12) {
                end = (app.year + 1) + "-01-01 00:00-0300";
            } else if (app.month < 10) {
                end = app.year + "-0" + (app.month + 1) + "-01 00:00-0300";
            } else {
                end = app.year + "-" + (app.month + 1) + "-01 00:00-0300";
            }
        }

        Date dateInit = null, dateEnd = null;
        SimpleDateFormat d;
        d = new SimpleDateFormat(old_format);
        try {
            dateInit = d.parse(init);
            dateEnd = d.parse(end);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        long timeI = dateInit.getTime();
        long timeE = dateEnd.getTime();

        ArrayList<Issue> listIssue = new ArrayList();

        String query = "select i.id, i.ed, i.number, i.title, i.periodicity, i.date, i.preview, i.cover, i.idMaven, i.acesso, i.id_publish, i.download_status, i.download_max, i.download_actual, i.datadesc, i.datatxt, i.searchtxt, i.linkshare, i.metatags, i.description, i.categorias, i.price, i.priceplay, i.buy, i.favority, i.lastreadpage, i.dataUpdate, i.dataDownload, i.sku, i.adMagSmart, i.auto, i.bytes from issues i, issue_category p where i.idMaven = p.id_issue and p.id_cat = "+id_cat  + " and date >= " + timeI + " AND  date <= " + timeE ;

        Cursor cursor = this.database.rawQuery(query, null);

        try {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                listIssue.add(cursorToIssue(cursor));
                cursor.moveToNext();
            }
        } finally{
            Log.e("FINALLY", "");
            cursor.close();
        }

        return listIssue;
    }

    /**
     * Debug helper: reads every row of any named table through the given handle, logs it, and
     * returns it as text, with one name: value line per column and a blank line between rows. The
     * table name is pasted into the SQL, so it must be a real table name.
     */
    public String getTableAsString(SQLiteDatabase db, String tableName) {
        Log.d("alldata", "getTableAsString called");
        String tableString = String.format("Table %s:\n", tableName);
        Cursor allRows  = db.rawQuery("SELECT * FROM " + tableName, null);
        try {
            if (allRows.moveToFirst() ){
                String[] columnNames = allRows.getColumnNames();
                do {
                    for (String name: columnNames) {
                        tableString += String.format("%s: %s\n", name,
                                allRows.getString(allRows.getColumnIndex(name)));
                    }
                    tableString += "\n";

                } while (allRows.moveToNext());
            }
        } finally{
            allRows.close();
        }
        Log.e(tableName, tableString);
        return tableString;
    }

    /**
     * Looks the publication up by cd and delegates. An unknown cd reaches the next method as null
     * and gives an empty list.
     */
    public ArrayList<Issue> searchIssueByDate( String cd ){
        return searchIssueByDate( getPublishByCd(cd) );
    }

    /**
     * Builds the period with Calendar in the device's time zone instead of the fixed -0300 text
     * used elsewhere. Calendar months are zero-based, hence month-1 for the start. The end month
     * is month % 12, so month 12 gives January and the year is then moved forward. For example,
     * month 12 runs from the first of December to the first of January of the next year, and month
     * 0 spans the whole year.
     */
    public ArrayList<Issue> searchIssueByDate( Publish publish ){

        MavenFlipApp app = (MavenFlipApp)context.getApplicationContext();

        Calendar timeIn = Calendar.getInstance();
        Calendar timeOut = Calendar.getInstance();
        // Only the year, the day and the time fields are set here; the month is set below in both
        // branches.
        timeIn.set( Calendar.YEAR, app.year );
        timeIn.set( Calendar.DATE, 1 );
        timeIn.set( Calendar.HOUR_OF_DAY, 0 );
        timeIn.set( Calendar.MINUTE, 0 );
        timeIn.set( Calendar.SECOND, 0 );
        timeOut.set( Calendar.DATE, 1 );
        timeOut.set( Calendar.HOUR_OF_DAY, 0 );
        timeOut.set( Calendar.MINUTE, 0 );
        timeOut.set( Calendar.SECOND, 0 );

        if( app.month == 0 ){
            timeOut.set( Calendar.YEAR, app.year+1);
            timeIn.set( Calendar.MONTH, Calendar.JANUARY );
            timeOut.set( Calendar.MONTH, Calendar.JANUARY );
        }else {
            timeIn.set( Calendar.MONTH, app.month-1 );
            timeOut.set( Calendar.MONTH, app.month % 12 );
            if( app.month == 12 ){
                timeOut.set(Calendar.YEAR, app.year+1);
            } else {
                timeOut.set(Calendar.YEAR, app.year);
            }
        }

        final String old_format = "yyyy-MM-dd HH:mm:ssZ";
        SimpleDateFormat d = new SimpleDateFormat(old_format);

        long timeI = timeIn.getTimeInMillis();
        long timeE = timeOut.getTimeInMillis();

        ArrayList<Issue> listIssue = new ArrayList();

        if( publish != null && publish.getDbId() > 0 ) {
            Cursor cursor = this.database.query("issues", this.allColumnsIssue, "date >= " + timeI + " AND  date <= " + timeE + " AND id_publish = " + publish.getDbId(), null, null, null, " date desc");
            try {
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    Issue i = cursorToIssue(cursor);
                    listIssue.add(i);
                    cursor.moveToNext();
                }
            } finally {
                cursor.close();
            }
        }
        return listIssue;
    }

    /**
     * Period search for one publication, minus its newest edition in that period.
     */
    public ArrayList<Issue> searchIssueByDateBlur(String cd){
        Log.d("maven", "searchIssueByDateBlur");

        Publish publish = getPublishByCd( cd );
        MavenFlipApp app = (MavenFlipApp)context.getApplicationContext();
        final String old_format = "yyyy-MM-dd HH:mmZ";

        String init, end;

        if( app.month == 0 ){
            init = app.year+"-01-01 00:00-0300";
            end = (app.year + 1) +"-01-01 00:00-0300";
        }else {
            if (app.month < 10)
                init = app.year + "-0" + app.month + "-01 00:00-0300";
            else
                init = app.year + "-" + app.month + "-01 00:00-0300";

            if (app.month == 12) {
                end = (app.year + 1) + "-01-01 00:00-0300";
            } else if (app.month < 10) {
                end = app.year + "-0" + (app.month + 1) + "-01 00:00-0300";
            } else {
                end = app.year + "-" + (app.month + 1) + "-01 00:00-0300";
            }
        }

        Date dateInit = null, dateEnd = null;
        SimpleDateFormat d;
        d = new SimpleDateFormat(old_format);
        try {
            dateInit = d.parse(init);
            dateEnd = d.parse(end);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        long timeI = dateInit.getTime();
        long timeE = dateEnd.getTime();

        ArrayList<Issue> listIssue = new ArrayList();

        if( publish != null && publish.getDbId() > 0 ) {
            Cursor cursor = this.database.query("issues", this.allColumnsIssue, "date >= " + timeI + " AND  date <= " + timeE + " AND id_publish = " + publish.getDbId(), null, null, null, " date desc");
            try {
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    Issue i = cursorToIssue(cursor);
                    listIssue.add(i);
                    cursor.moveToNext();
                }
                // moveToFirst succeeds only when the cursor had rows, which is exactly when the
                // list is not empty. The newest edition, at index 0 because of the date-descending
                // order, is then removed.
                if (cursor.moveToFirst()) {
                    listIssue.remove(0);
                }
            } finally {
                cursor.close();
            }
        }
        return listIssue;
    }

    /**
     * Returns the newest edition of the publication in the selected period. When the period has
     * none, it falls back to getFirstIssue, the newest edition overall. Returns null when the
     * publication is not stored.
     */
    public Issue searchFirstIssueByDate( String cd ){
        Publish publish = getPublishByCd( cd );
        MavenFlipApp app = (MavenFlipApp)context.getApplicationContext();
        final String old_format = "yyyy-MM-dd HH:mmZ";

        String init, end;

        if( app.month == 0 ){
            init = app.year+"-01-01 00:00-0300";
            end = (app.year + 1) +"-01-01 00:00-0300";
        }else {
            if (app.month < 10)
                init = app.year + "-0" + app.month + "-01 00:00-0300";
            else
                init = app.year + "-" + app.month + "-01 00:00-0300";

            if (app.month == 12) {
                end = (app.year + 1) + "-01-01 00:00-0300";
            } else if (app.month < 10) {
                end = app.year + "-0" + (app.month + 1) + "-01 00:00-0300";
            } else {
                end = app.year + "-" + (app.month + 1) + "-01 00:00-0300";
            }
        }

        Date dateInit = null, dateEnd = null;
        SimpleDateFormat d;
        d = new SimpleDateFormat(old_format);
        try {
            dateInit = d.parse(init);
            dateEnd = d.parse(end);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        long timeI = dateInit.getTime();
        long timeE = dateEnd.getTime();


        Issue issue = null;

        if( publish != null && publish.getDbId() > 0 ) {
            Cursor cursor = this.database.query("issues", this.allColumnsIssue, "date >= " + timeI + " AND  date <= " + timeE + " AND id_publish = " + publish.getDbId(), null, null, null, " date desc");

            try {
                cursor.moveToFirst();
                Log.e("ERRO SEM ISSUE", String.valueOf(cursor.moveToFirst()));
                if (!cursor.moveToFirst()) {
                    issue = getFirstIssue(cd);
                } else {
                    Issue i = cursorToIssue(cursor);
                    issue = i;
                }
            } finally {
                cursor.close();
            }
        }
        return issue;
    }

    public ArrayList<Issue> searchInIssues(String text) {
        return searchInIssues( text, "Todos");
    }

    public ArrayList<String> getSearchType() {
        ArrayList<String> type = new ArrayList();
        Cursor cursor = this.database.rawQuery("select type from publishs p group by type", null );
        try {
            cursor.moveToFirst();
            type.add("Todos");
            while (!cursor.isAfterLast()) {
                type.add(cursor.getString(0));
                cursor.moveToNext();
            }
        }  finally{
            cursor.close();
        }
        return type;
    }

    /**
     * Free-text search with optional year and edition-number filters. year > 0 keeps dates from
     * the first of January of that year (inclusive) to the first of January of the next year
     * (exclusive), computed in the device's time zone. edition_number > 0 matches the number
     * column exactly, and 0 for either argument leaves that filter off.
     */
    public ArrayList<Issue> searchInIssues(String text, int year, int month, int edition_number){
        ArrayList<Issue> listIssue = new ArrayList();
        ArrayList<String> args = new ArrayList<>();

        String[] terms = deAccent(text).split(" ");
        String ands = "1 = 1 ";
        for( String term : terms ){
            ands += " and ( p.searchtxt like ? or i.searchtxt like ? ) ";
            args.add("%"+term+"%");
            args.add("%"+term+"%");
        }

        String query = "select i.id, i.ed, i.number, i.title, i.periodicity, i.date, i.preview, i.cover, i.idMaven, i.acesso, i.id_publish, i.download_status, i.download_max, i.download_actual, i.datadesc, i.datatxt, i.searchtxt, i.linkshare, i.metatags, i.description, i.categorias, i.price, i.priceplay, i.buy, i.favority, i.lastreadpage, i.dataUpdate, i.dataDownload, i.sku, i.adMagSmart, i.auto, i.bytes from issues i, publishs p where p.id = i.id_publish and (" + ands + " ) ";

        if( year > 0 ){
            Date d1 = new GregorianCalendar( year, Calendar.JANUARY, 1 ).getTime();
            Date d2 = new GregorianCalendar( year + 1, Calendar.JANUARY, 1 ).getTime();
            query += " and ( date >= "+d1.getTime()+" and date < "+d2.getTime()+" ) ";
        }

        if( edition_number > 0 ){
            query += " and number = " + edition_number;
        }

        Cursor cursor = this.database.rawQuery(query, args.toArray(new String[0]));

        try {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                listIssue.add(cursorToIssue(cursor));
                cursor.moveToNext();
            }
        } finally{
            cursor.close();
        }

        return listIssue;
    }

    /**
     * Maps by position and skips index 16, searchtxt. date is read as a long because the period
     * searches compare it with millisecond values, and dataUpdate, dataDownload and bytes are read
     * as longs too.
     */
    private Issue cursorToIssue(Cursor cursor) {
        Issue issue = new Issue();
        issue.setDbId(cursor.getInt(0));
        issue.setEd(cursor.getString(1));
        issue.setNumero(cursor.getString(2));
        issue.setTitulo(cursor.getString(3));
        issue.setPeriodicidade(cursor.getString(4));
        issue.setData(cursor.getLong(5));
        issue.setPreview(cursor.getString(6));
        issue.setCapaedicao(cursor.getString(7));
        issue.setId(cursor.getString(8));
        issue.setAcesso(cursor.getString(9));
        issue.setIdPublish(cursor.getInt(10));
        issue.setDownloadStatus(cursor.getInt(11));
        issue.setDownloadMax(cursor.getInt(12));
        issue.setDownloadActual(cursor.getInt(13));
        issue.setDataDesc(cursor.getString(14));
        issue.setDataText(cursor.getString(15));
        issue.setLinkshare(cursor.getString(17));
        issue.setMetatags(cursor.getString(18));
        issue.setDescription(cursor.getString(19));
        issue.setCategorias(cursor.getString(20));
        issue.setPrice(cursor.getString(21));
        issue.setPricePlay(cursor.getString(22));
        issue.setBuy(cursor.getInt(23));
        issue.setFavority(cursor.getInt(24));
        issue.setLastreadpage(cursor.getInt(25));
        issue.setDataUpdate(cursor.getLong(26));
        issue.setDataDownload(cursor.getLong(27));
        issue.setSku(cursor.getString(28));
        issue.setAdMagSmart(cursor.getString(29));
        issue.setAuto(cursor.getInt(30));
        issue.setBytes(cursor.getLong(31));
        if (cursor.getColumnCount() > 32)   // the search and category queries select the 32 older columns only
            issue.setEspecial(cursor.getString(32));
        return issue;
    }

    private RecursiveCategories cursorToRecursiveCategories(Cursor cursor) {
        RecursiveCategories recursiveCategories = new RecursiveCategories();
        recursiveCategories.setId_cat(cursor.getInt(0));
        return recursiveCategories;
    }

    private IssueCategory cursorToIssueCategory(Cursor cursor) {
        IssueCategory issueCategory = new IssueCategory();
        issueCategory.setId_cat(cursor.getInt(0));
        issueCategory.setId_issue(cursor.getInt(1));
        return issueCategory;
    }

    /**
     * Looks up an edition by local publication id and ed, with ed bound as a parameter. The last
     * matching row wins, and null means none.
     */
    public Issue getIssueByEd(int id_publish, String ed ) {
        Issue i = null;
        Cursor cursor = null;
        try {
            cursor = this.database.query("issues", this.allColumnsIssue, "id_publish = " + id_publish + " and  ed = ?", new String[]{ed}, null, null, null);
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                i = cursorToIssue(cursor);
                cursor.moveToNext();
            }
        } finally{
            cursor.close();
        }

        return i;
    }

    /**
     * The edition with this ed in any publication, with the cd of its publication; null when it is
     * not stored.
     */
    public Issue getIssueByEd(String ed) {
        // Copies the column list and adds a subquery column that fetches the owning publication's
        // cd in the same query, so the cursor has 34 columns. cd is read from the last one, and
        // cursorToIssue also picks up especial at index 32.
        String[] columns = Arrays.copyOf(this.allColumnsIssue, this.allColumnsIssue.length + 1);
        columns[columns.length - 1] = "(select cd from publishs where publishs.id = issues.id_publish)";
        Cursor cursor = this.database.query("issues", columns, "ed = ?", new String[]{ed}, null, null, null);
        try {
            if (!cursor.moveToFirst()) return null;
            Issue issue = cursorToIssue(cursor);
            issue.setCd(cursor.getString(columns.length - 1));
            return issue;
        } finally {
            cursor.close();
        }
    }

    /**
     * Stores an edition read from the server with its pages and index, replacing the pages and
     * index it had, and gives the stored edition with them.
     */
    public Issue createIssuePage(Issue issue, List<Page> pages, List<Index> indexes) {
        // The edition upsert comes first because its row id is needed to key the new pages and
        // index. The old children are deleted before the new ones go in. Nothing here opens a
        // transaction, so the caller decides whether the whole replacement is atomic.
        Issue stored = updateIssueFromXML(issue);
        deleteAllPages(stored.getDbId());
        deleteAllIndexs(stored.getDbId());
        for (Page page : pages) {
            page.setIdIssue(stored.getDbId());
            createPage(page);
        }
        for (Index index : indexes) {
            index.setIdIssue(stored.getDbId());
            createIndex(index);
        }
        // The returned object carries the caller's cd and the passed-in page and index objects,
        // now holding the edition id, rather than rows read back from the tables.
        stored.setCd(issue.getCd());
        stored.setPages(pages);
        stored.setIndexes(indexes);
        return stored;
    }

    /**
     * Only logs each linked category id and returns nothing.
     */
    public void getAllIssueCategories() {
        Cursor cursor = this.database.query("issue_category", this.allColumnsIssueCategory, null, null, null, null, null);
        try {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                IssueCategory issuecategory = cursorToIssueCategory(cursor);
                Log.d("ISSUECATEGORY", issuecategory.getId_cat() + "");
                cursor.moveToNext();
            }
        } finally{
            cursor.close();
        }
    }

    /**
     * Returns the last edition with this sku, or null.
     */
    public Issue getIssueBySku(String sku) {
        Issue i = null;
        Cursor cursor = null;
        try {
            cursor = this.database.query("issues", this.allColumnsIssue, " sku = '"+sku+"'", null, null, null, null);
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                i = cursorToIssue(cursor);
                cursor.moveToNext();
            }
        } finally{
            cursor.close();
        }
        return i;
    }

    public Issue getIssue( int id ){
        Issue i = null;
        Cursor cursor = null;
        try {
            cursor = this.database.query("issues", this.allColumnsIssue, "id = '" + id + "'", null, null, null, null);
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                i = cursorToIssue(cursor);
                cursor.moveToNext();
            }
        }  finally{
            cursor.close();
        }
        return i;
    }

    /**
     * Returns editions with any download_status above 0, newest first. Each row calls getPublish
     * to stamp the cd, which costs one publication query plus one banner query per edition.
     */
    public ArrayList<Issue> getAllIssueDownloads(){
        ArrayList<Issue> listaEditions = new ArrayList();
        Cursor cursor = null;
        try {
            cursor = this.database.query("issues", this.allColumnsIssue, "download_status > 0 ", null, null, null, "date desc");
            cursor.moveToFirst();

            while (!cursor.isAfterLast()) {
                Issue i = cursorToIssue(cursor);
                i.setCd( getPublish( i.getIdPublish() ).getCd() );
                listaEditions.add( i );
                cursor.moveToNext();
            }
        } finally{
            cursor.close();
        }
        return listaEditions;
    }

    /**
     * Returns editions whose download_status is 10 or 20, in table order, with the cd stamped the
     * same way.
     */
    public ArrayList<Issue> getAllIssueInDownloads() {
        ArrayList<Issue> listaEditions = new ArrayList();
        Cursor cursor = this.database.query("issues", this.allColumnsIssue, "download_status = 10 or download_status = 20", null, null, null, null);
        try {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                Issue i = cursorToIssue(cursor);
                i.setCd(getPublish(i.getIdPublish()).getCd() );
                listaEditions.add(i);
                cursor.moveToNext();
            }
        } finally{
            cursor.close();
        }
        return listaEditions;
    }

    /**
     * Returns auto-flagged editions whose download_status is 2, newest first.
     */
    public ArrayList<Issue> getAllIssueAutoDownloaded(){
        ArrayList<Issue> listaEditions = new ArrayList();
        Cursor cursor = this.database.query("issues", this.allColumnsIssue, "auto = 1 and download_status = 2", null, null, null, "date desc");
        try {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                Issue i = cursorToIssue(cursor);
                i.setCd(getPublish(i.getIdPublish()).getCd() );
                listaEditions.add(i);
                cursor.moveToNext();
            }
        } finally{
            cursor.close();
        }
        return listaEditions;
    }

    /**
     * Returns every auto-flagged edition, newest first, whatever its download state.
     */
    public ArrayList<Issue> getAllIssueAuto(){
        ArrayList<Issue> listaEditions = new ArrayList();
        Cursor cursor = this.database.query("issues", this.allColumnsIssue, "auto = 1", null, null, null, "date desc");
        try {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                Issue i = cursorToIssue(cursor);
                i.setCd(getPublish(i.getIdPublish()).getCd() );
                listaEditions.add(i);
                cursor.moveToNext();
            }
        } finally{
            cursor.close();
        }
        return listaEditions;
    }

    /**
     * Returns auto-flagged editions in any status except 30.
     */
    public ArrayList<Issue> getAllIssueAutoNotDownloaded(){
        ArrayList<Issue> listaEditions = new ArrayList();
        Cursor cursor = this.database.query("issues", this.allColumnsIssue, "auto = 1 and download_status != 30", null, null, null, "date desc");
        try {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                Issue i = cursorToIssue(cursor);
                i.setCd(getPublish(i.getIdPublish()).getCd() );
                listaEditions.add(i);
                cursor.moveToNext();
            }
        } finally{
            cursor.close();
        }
        return listaEditions;
    }

    /*PAGES*/

    public Page createPage(Page page) {
        // Inserts the page, then every child with the new page id: links, sounds, videos,
        // galleries and banners. Each gallery's pictures are keyed on that gallery's own new id,
        // not the page id. Returns the page row read back, without the children attached.
        ContentValues values = new ContentValues();
        values.put("ed", page.getEd());
        values.put("image", page.getImage());
        values.put("thumb", page.getThumb());
        values.put("width", page.getWidth());
        values.put("height", page.getHeight());
        values.put("pageid", page.getPageId());
        values.put("download", page.getDownload());
        values.put("download_thumb", page.getDownloadThumb());
        values.put("id_issue", page.getIdIssue());
        values.put("number", page.getPageNumber());
        values.put("texturl", page.getTextURL());
        values.put("xmlurl", page.getXmlURL());
        values.put("html", page.getHtml());
        values.put("type", page.getType());
        values.put("favority", page.getFavority());
        values.put("download_text", page.getDownloadText());
        values.put("pdf", page.getPdf());
        values.put("svg", page.getSvg());

        long insertId = this.database.insert("pages", null, values);
        // Children need the page's row id, so they can only be written after the page insert.
        for (Link link : page.getLinks()) {
            createLink(link, insertId);
        }
        for (Sound sound : page.getSounds()) {
            createSound(sound, insertId);
        }
        for (Video video : page.getVideos()) {
            createVideo(video, insertId);
        }
        for (Gallery gallery : page.getGalleries()) {
            Gallery createdGallery = createGallery(gallery, insertId);
            for (Pic pic : gallery.getPics()) {
                createPic(pic, createdGallery.getDbId());
            }
        }
        for (Banner banner : page.getBanners() ) {
            banner.setIdPage( (int)insertId );
            createBanner( banner );
        }
        Cursor cursor = this.database.query("pages", this.allColumnsPage, " id = " + insertId, null, null, null, null);
        try {
            cursor.moveToFirst();
            Page p = cursorToPage(cursor);
            return p;
        } finally{
            cursor.close();
        }

    }

    public void deletePage(Page page) {
        long id = page.getDbId();
        System.out.println("Comment deleted with id: " + id);
        this.database.delete("pages", " id = " + id, null);
    }

    /**
     * Removes the pages rows of the edition only. No delete is issued for their links, galleries
     * or other children.
     */
    public void deleteAllPages(int id_issue) {
        this.database.delete("pages", " id_issue = " + id_issue, null);
    }

    /**
     * Upsert by local id: a page whose dbId matches no row is inserted, together with its
     * children, through createPage. synchronized serialises callers on this instance only.
     */
    public synchronized Page updatePage(Page page) {
        ContentValues values = new ContentValues();
        values.put("ed", page.getEd());
        values.put("image", page.getImage());
        values.put("thumb", page.getThumb());
        values.put("width", Integer.valueOf(page.getWidth()));
        values.put("height", Integer.valueOf(page.getHeight()));
        values.put("pageid", page.getPageId());
        values.put("download", page.getDownload());
        values.put("download_thumb", page.getDownloadThumb());
        values.put("id_issue", page.getIdIssue());
        values.put("number", Integer.valueOf(page.getPageNumber()));
        values.put("texturl", page.getTextURL());
        values.put("xmlurl", page.getXmlURL());
        values.put("html", page.getHtml());
        values.put("type", page.getType());
        values.put("favority", page.getFavority());
        values.put("download_text", page.getDownloadText());
        values.put("pdf", page.getPdf());
        values.put("svg", page.getSvg());
        int i= this.database.update("pages", values, "id = " + page.getDbId() + " ", null);
        if (i<1) { return createPage(page); } else {
            Cursor cursor = this.database.query("pages", this.allColumnsPage, "id = '" + page.getDbId() + "'", null, null, null, null);
            try {
                cursor.moveToFirst();
                return cursorToPage(cursor);
            } finally {
                cursor.close();
            }
        }
    }

    /**
     * Writes the page's extracted text to textContent. A full disk (SQLiteFullException) is caught
     * and reported with a dialog built on the stored context instead of being thrown; any other
     * exception is thrown to the caller.
     */
    public void updatePageText(Page page){
        try {
            ContentValues values = new ContentValues();
            values.put("textContent", page.getTextContent());
            this.database.update("pages", values, "id = " + page.getDbId() + " ", null);
        } catch ( SQLiteFullException e ){
            e.printStackTrace();
            AlertDialog alertDialog = new AlertDialog.Builder(context).create();
            alertDialog.setTitle("Espaço de armazenamento insuficiente");
            alertDialog.setMessage("Libere espaço em disco e tente novamente.");
            alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
            alertDialog.show();
        }
    }

    /**
     * Returns the pages of an edition ordered by page number. With lazyload true each page also
     * gets its links, galleries, videos and sounds, which costs four extra queries per page.
     * Post-its and banners are never attached here, and the flag is copied onto each page either
     * way.
     */
    public ArrayList<Page> getAllPage(int id_issue, boolean lazyload) {
        ArrayList<Page> listPage = new ArrayList();

        Cursor cursor = this.database.query("pages", this.allColumnsPage, "id_issue = " + id_issue, null, null,
                null, "number");

        try {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                Page p = cursorToPage(cursor);
                if (lazyload) {
                    p.setLinks(getAllLink(cursor.getInt(0)));
                    p.setGalleries(getAllGallery(cursor.getInt(0)));
                    p.setVideos(getAllVideo(cursor.getInt(0)));
                    p.setSounds(getAllSound(cursor.getInt(0)));
                }
                p.setLazyload(lazyload);
                listPage.add(p);

                cursor.moveToNext();
            }
        } finally{
            cursor.close();
        }

        return listPage;
    }

    private Page cursorToPage(Cursor cursor) {
        Page page = new Page();
        page.setDbId(cursor.getInt(0));
        page.setEd(cursor.getString(1));
        page.setImage(cursor.getString(2));
        page.setThumb(cursor.getString(3));
        page.setWidth(cursor.getInt(4));
        page.setHeight(cursor.getInt(5));
        page.setPageId(cursor.getInt(6));
        page.setDownload(cursor.getInt(7));
        page.setDownloadThumb(cursor.getInt(8));
        page.setIdIssue(cursor.getInt(9));
        page.setPageNumber(cursor.getInt(10));
        page.setTextURL(cursor.getString(11));
        page.setXmlURL(cursor.getString(12));
        page.setHtml(cursor.getString(13));
        page.setType(cursor.getString(14));
        page.setFavority(cursor.getInt(15));
        page.setDownloadText(cursor.getInt(16));
        page.setPdf(cursor.getString(17));
        page.setSvg(cursor.getString(18));
        return page;
    }

    /**
     * Returns the page with this local id and every child attached, including post-its and
     * banners. When no row matches, a fresh empty Page is returned instead of null.
     */
    public Page getPage( int id_page ){
        Page p = new Page();
        Cursor cursor = this.database.query("pages", this.allColumnsPage, "id = " + id_page, null, null, null, null);
        try {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                p = cursorToPage(cursor);
                p.setLinks(getAllLink(cursor.getInt(0)));
                p.setGalleries(getAllGallery(cursor.getInt(0)));
                p.setVideos(getAllVideo(cursor.getInt(0)));
                p.setSounds(getAllSound(cursor.getInt(0)));
                p.setPostIt(getAllPostIts( cursor.getInt(0) ));
                p.setBanners(getAllBanners(cursor.getInt(0)));
                p.setLazyload(true);
                cursor.moveToNext();
            }
        } finally{
            cursor.close();
        }
        return p;
    }

    /**
     * Same as getPage, but matched on the pageid column rather than the local row id. When several
     * pages share that pageid, the last one read wins.
     */
    public Page getPageById( int id_page ){
        Page p = new Page();
        Cursor cursor = this.database.query("pages", this.allColumnsPage, "pageid = " + id_page, null, null, null, null);
        try {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                p = cursorToPage(cursor);
                p.setLinks(getAllLink(cursor.getInt(0)));
                p.setGalleries(getAllGallery(cursor.getInt(0)));
                p.setVideos(getAllVideo(cursor.getInt(0)));
                p.setSounds(getAllSound(cursor.getInt(0)));
                p.setPostIt(getAllPostIts( cursor.getInt(0) ));
                p.setBanners(getAllBanners(cursor.getInt(0)));
                p.setLazyload(true);
                cursor.moveToNext();
            }
        } finally{
            cursor.close();
        }
        return p;
    }

    /**
     * A page carrying only its id and the text stored for it (null when there is none).
     */
    public Page getPageText(int pageId) {
        Page page = new Page();
        page.setPageId(pageId);
        // The textContent is not null condition means a page with several rows under this pageid
        // returns one that actually has text.
        Cursor cursor = this.database.query("pages", new String[]{"textContent"}, "pageid = ? and textContent is not null", new String[]{String.valueOf(pageId)}, null, null, null);
        try {
            if (cursor.moveToFirst()) page.setTextContent(cursor.getString(0));
        } finally {
            cursor.close();
        }
        return page;
    }

    /**
     * Returns one Issue per favourite page of a downloaded edition (download_status above 0). Each
     * carries cd, ids, number, date text and title, plus a one-page list holding that page's ids,
     * number and flag. An edition with three favourite pages therefore appears three times.
     */
    public ArrayList<Issue> getAllFavPage(){
        ArrayList<Issue> issues = new ArrayList();
        Cursor cursor;
        String query = "select p.cd, i.id, i.ed, i.number, i.datatxt, pa.pageid, pa.number, pa.favority, pa.id,i.title from issues i, publishs p, pages pa where i.download_status > 0 and p.id = i.id_publish and pa.id_issue = i.id and pa.favority = 1 ";
        cursor = this.database.rawQuery(query, null);
        try {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {

                Issue issue = new Issue();
                issue.setCd(cursor.getString(0));
                issue.setDbId(cursor.getInt(1));
                issue.setEd(cursor.getString(2));
                issue.setNumero(cursor.getString(3));
                issue.setDataText(cursor.getString(4));

                ArrayList<Page> pages = new ArrayList();
                Page p = new Page();
                p.setPageId(cursor.getInt(5));
                p.setPageNumber(cursor.getInt(6));
                p.setFavority(cursor.getInt(7));
                p.setDbId( cursor.getInt(8) );

                issue.setTitulo( cursor.getString(9));

                pages.add(p);
                issue.setPages(pages);

                issues.add(issue);
                cursor.moveToNext();
            }
        } finally{
            cursor.close();
        }
        return issues;
    }

    /*LINKS*/

    public Link updateLink(Link link) {
        return link;
    }

    /**
     * insertId is the owning page's row id, passed separately because the page has only just been
     * inserted.
     */
    public void createLink(Link link, long insertId) {
        ContentValues values = new ContentValues();
        values.put("x", link.getX());
        values.put("y", link.getY());
        values.put("width", link.getWidth());
        values.put("height", link.getHeight());
        values.put("href", link.getHref());
        values.put("id_page", insertId);
        values.put("type", link.getType());
        values.put("icon", link.getIcon());
        this.database.insert("links", null, values);
    }

    public void deleteAllLinks(int id_page) {
        this.database.delete("links", " id_page = " + id_page, null);
    }

    public ArrayList<Link> getAllLink(int id_page) {
        ArrayList<Link> listLink = new ArrayList();
        Cursor cursor = this.database.query("links", this.allColumnsLink, "id_page = " + id_page, null, null, null, null);
        try {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                listLink.add(cursorToLink(cursor));
                cursor.moveToNext();
            }
        } finally{
            cursor.close();
        }
        return listLink;
    }

    private Link cursorToLink(Cursor cursor) {
        Link link = new Link();
        link.setDbId(cursor.getInt(0));
        link.setX(cursor.getInt(1));
        link.setY(cursor.getInt(2));
        link.setWidth(cursor.getInt(3));
        link.setHeight(cursor.getInt(4));
        link.setHref(cursor.getString(5));
        link.setIdPage(cursor.getInt(6));
        link.setType(cursor.getString(7));
        link.setIcon(cursor.getString(8));
        return link;
    }

    /*INDEXS*/

    public Index createIndex(Index index) {
        // Inserts one index entry and returns it read back by its new id.
        ContentValues values = new ContentValues();
        values.put("title", index.getTitle());
        values.put("pageid", index.getPageId());
        values.put("number_page", index.getNumberPage());
        values.put("id_issue", index.getIdIssue());
        long insertId = this.database.insert("indexs", null, values);
        Cursor cursor = this.database.query("indexs", this.allColumnsIndex, " id = " + insertId, null, null, null, null);
        try {
            cursor.moveToFirst();
            return cursorToIndex(cursor);
        } finally{
            cursor.close();
        }
    }

    public void deleteIndex( Index index ) {
        long id = index.getDbId();
        System.out.println("Comment deleted with id: " + id);
        this.database.delete("indexs", " id = " + id, null);
    }

    public void deleteAllIndexs(int id_issue) {
        this.database.delete("indexs", " id_issue = " + id_issue, null);
    }

    /**
     * Upsert by local id, the same as the other child tables: a miss inserts the entry.
     */
    public Index updateIndex( Index index ) {
        ContentValues values = new ContentValues();
        values.put("title", index.getTitle());
        values.put("pageid", index.getPageId());
        values.put("number_page", index.getNumberPage());
        values.put("id_issue", index.getIdIssue());
        int i = this.database.update("indexs", values, "id = " + index.getDbId() + " ", null);
        if (i < 1) {
            return createIndex(index);
        } else {
            Cursor cursor = this.database.query("indexs", this.allColumnsIndex, "id = '" + index.getDbId() + "'", null, null, null, null);
            try {
                cursor.moveToFirst();
                return cursorToIndex(cursor);
            } finally {
                cursor.close();
            }
        }
    }

    /**
     * No order by is given, so entries come back in the table's own order.
     */
    public ArrayList<Index> getAllIndex(int id_issue) {
        ArrayList<Index> listIndex = new ArrayList();
        Cursor cursor = this.database.query("indexs", this.allColumnsIndex, "id_issue = " + id_issue, null, null, null, null);
        try {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                listIndex.add(cursorToIndex(cursor));
                cursor.moveToNext();
            }
        } finally{
            cursor.close();
        }
        return listIndex;
    }

    private Index cursorToIndex(Cursor cursor) {
        Index index = new Index();
        index.setDbId(cursor.getInt(0));
        index.setTitle(cursor.getString(1));
        index.setPageId(cursor.getInt(2));
        index.setNumberPage(cursor.getInt(3));
        index.setIdIssue(cursor.getInt(4));
        return index;
    }

    /*GALLERY*/

    public Gallery createGallery( Gallery gallery, long idPage ) {
        // Stores the gallery under the given page id and ignores the id on the object. Returns the
        // row read back, whose id createPage then uses to key the pictures.
        ContentValues values = new ContentValues();
        values.put("title", gallery.getTitle());
        values.put("x", gallery.getX());
        values.put("y", gallery.getY());
        values.put("width", gallery.getWidth());
        values.put("height", gallery.getHeight());
        values.put("id_page", idPage);
        values.put("icon", gallery.getIcon());
        long insertId = this.database.insert("galleries", null, values);
        Cursor cursor = this.database.query("galleries", this.allColumnsGallery, " id = " + insertId, null, null, null, null);
        try {
            cursor.moveToFirst();
            return cursorToGallery(cursor);
        } finally{
            cursor.close();
        }
    }

    /**
     * Returns an empty Gallery, not null, when the id is absent.
     */
    public Gallery getGallery( int id ){
        Gallery g = new Gallery();
        Cursor cursor = this.database.query("galleries", this.allColumnsGallery, "id = " + id , null, null, null, null);
        try {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                g = cursorToGallery(cursor);
                cursor.moveToNext();
            }
        } finally{
            cursor.close();
        }
        return g;
    }

    public void deleteGallery(Gallery gallery) {
        long id = gallery.getDbId();
        System.out.println("Comment deleted with id: " + id);
        this.database.delete("galleries", " id = " + id, null);
    }

    public void deleteAllGalleries(int id_page) {
        this.database.delete("galleries", " id_page = " + id_page, null);
    }

    /**
     * Upsert by local id. A miss creates the gallery under the object's own idPage, without its
     * pictures.
     */
    public Gallery updateGallery(Gallery gallery) {
        ContentValues values = new ContentValues();
        values.put("title", gallery.getTitle());
        values.put("x", gallery.getX());
        values.put("y", gallery.getY());
        values.put("width", gallery.getWidth());
        values.put("height", gallery.getHeight());
        values.put("id_page", gallery.getIdPage());
        values.put("icon", gallery.getIcon());
        int i = this.database.update("galleries", values, "id = " + gallery.getDbId() + " ", null);
        if (i < 1) {
            return createGallery(gallery, gallery.getIdPage());
        } else {
            Cursor cursor = this.database.query("galleries", this.allColumnsGallery, "id = '" + gallery.getDbId()+ "'", null, null, null, null);
            try {
                cursor.moveToFirst();
                return cursorToGallery(cursor);
            } finally {
                cursor.close();
            }
        }
    }

    public ArrayList<Gallery> getAllGallery(int id_page) {
        ArrayList<Gallery> listGallery = new ArrayList();
        Cursor cursor = this.database.query("galleries", this.allColumnsGallery, "id_page = " + id_page, null, null, null, null);
        try {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                listGallery.add(cursorToGallery(cursor));
                cursor.moveToNext();
            }
        } finally{
            cursor.close();
        }

        return listGallery;
    }

    private Gallery cursorToGallery(Cursor cursor) {
        Gallery gallery = new Gallery();
        gallery.setDbId(cursor.getInt(0));
        gallery.setTitle(cursor.getString(1));
        gallery.setX(cursor.getInt(2));
        gallery.setY(cursor.getInt(3));
        gallery.setWidth(cursor.getInt(4));
        gallery.setHeight(cursor.getInt(5));
        gallery.setIdPage(cursor.getInt(6));
        gallery.setIcon( cursor.getString( 7 ) );
        return gallery;
    }

    /**
     * insertId here is the owning gallery's id, not a page id.
     */
    public Pic createPic(Pic pic, long insertId) {
        ContentValues values = new ContentValues();
        values.put("title", pic.getTitle());
        values.put("href", pic.getHref());
        values.put("id_gallery", insertId);
        long insertId2 = this.database.insert("pics", null, values);
        Cursor cursor = this.database.query("pics", this.allColumnsPic, " id = " + insertId2, null, null, null, null);
        try {
            cursor.moveToFirst();
            return cursorToPic(cursor);
        } finally{
            cursor.close();
        }
    }

    public void deletePic( Pic pic ) {
        long id = pic.getDbId();
        System.out.println("Comment deleted with id: " + id);
        this.database.delete("pics", " id = " + id, null);
    }

    public void deleteAllPics(int id_gallery) {
        this.database.delete("pics", " id_gallery = " + id_gallery, null);
    }

    public Pic updatePic(Pic pic) {
        ContentValues values = new ContentValues();
        values.put("title", pic.getTitle());
        values.put("href", pic.getHref());
        values.put("id_gallery", pic.getIdGallery());
        int i = this.database.update("pics", values, "id = " + pic.getDbId() + " ", null);
        if (i < 1) {
            return createPic(pic, pic.getIdGallery());
        } else {
            Cursor cursor = this.database.query("pics", this.allColumnsPic, "id = " + pic.getDbId(), null, null, null, null);
            try {
                cursor.moveToFirst();
                return cursorToPic(cursor);
            } finally {
                cursor.close();
            }
        }
    }

    /**
     * Returns the pictures of one gallery, matched on id_gallery.
     */
    public ArrayList<Pic> getAllPic(int id_gallery) {
        ArrayList<Pic> listPics = new ArrayList();
        Cursor cursor = this.database.query("pics", this.allColumnsPic, "id_gallery = " + id_gallery, null, null, null, null);
        try {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                listPics.add(cursorToPic(cursor));
                cursor.moveToNext();
            }
        } finally{
            cursor.close();
        }
        return listPics;
    }

    private Pic cursorToPic(Cursor cursor) {
        Pic pic = new Pic();
        pic.setDbId(cursor.getInt(0));
        pic.setTitle(cursor.getString(1));
        pic.setHref(cursor.getString(2));
        pic.setIdGallery(cursor.getInt(3));
        return pic;
    }

    /*VIDEOS*/

    public Video updateVideo(Video video) {
        return video;
    }

    /**
     * Stores the video under the given page id and ignores any page id on the object.
     */
    public void createVideo(Video video, long insertId) {
        ContentValues values = new ContentValues();
        values.put("x", video.getX());
        values.put("y", video.getY());
        values.put("width", video.getWidth());
        values.put("height", video.getHeight());
        values.put("href", video.getHref());
        values.put("id_page", insertId);
        values.put("label", video.getLabel());
        values.put("online", video.getOnline());
        values.put("icon", video.getIcon());
        this.database.insert("videos", null, values);
    }

    public void deleteAllVideos(int id_page) {
        this.database.delete("videos", " id_page = " + id_page, null);
    }

    public ArrayList<Video> getAllVideo(int id_page) {
        ArrayList<Video> listVideo = new ArrayList();
        Cursor cursor = this.database.query("videos", this.allColumnsVideo, "id_page = " + id_page, null, null, null, null);
        try {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                listVideo.add(cursorToVideo(cursor));
                cursor.moveToNext();
            }
        } finally{
            cursor.close();
        }

        return listVideo;
    }

    private Video cursorToVideo(Cursor cursor) {
        Video video = new Video();
        video.setDbId(cursor.getInt(0));
        video.setX(cursor.getInt(1));
        video.setY(cursor.getInt(2));
        video.setWidth(cursor.getInt(3));
        video.setHeight(cursor.getInt(4));
        video.setHref(cursor.getString(5));
        video.setIdPage(cursor.getInt(6));
        video.setLabel(cursor.getString(7));
        video.setOnline(cursor.getInt(8));
        video.setIcon(cursor.getString(9));
        return video;
    }

    /*SOUNDS*/

    public Sound updateSound(Sound sound) {
        return sound;
    }

    /**
     * Stores the sound under the given page id and ignores any page id on the object.
     */
    public void createSound(Sound sound, long insertId) {
        ContentValues values = new ContentValues();
        values.put("x", sound.getX());
        values.put("y", sound.getY());
        values.put("width", sound.getWidth());
        values.put("height", sound.getHeight());
        values.put("href", sound.getHref());
        values.put("id_page", insertId);
        values.put("icon", sound.getIcon());
        this.database.insert("sounds", null, values);
    }

    public void deleteAllSounds(int id_page) {
        this.database.delete("sounds", " id_page = " + id_page, null);
    }

    public ArrayList<Sound> getAllSound(int id_page) {
        ArrayList<Sound> listSounds = new ArrayList();
        Cursor cursor = this.database.query("sounds", this.allColumnsSound, "id_page = " + id_page, null, null, null, null);
        try {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                listSounds.add(cursorToSound(cursor));
                cursor.moveToNext();
            }
        } finally{
            cursor.close();
        }
        return listSounds;
    }

    private Sound cursorToSound(Cursor cursor) {
        Sound sound = new Sound();
        sound.setDbId(cursor.getInt(0));
        sound.setX(cursor.getInt(1));
        sound.setY(cursor.getInt(2));
        sound.setWidth(cursor.getInt(3));
        sound.setHeight(cursor.getInt(4));
        sound.setHref(cursor.getString(5));
        sound.setIdPage(cursor.getInt(6));
        sound.setIcon(cursor.getString(7));
        return sound;
    }

    /*CONFIG*/

    public void setConfig(String key, String value) {
        // Key-value upsert: the update by key runs first, and the key and value are inserted only
        // when nothing matched. Keys therefore stay unique as long as only this method writes
        // them.
        ContentValues values = new ContentValues();
        values.put("value", value);
        int i = this.database.update("configs", values, "key = '" + key + "'", null);
        if (i < 1) {
            values.put("key", key);
            this.database.insert("configs", null, values);
        }
    }

    /**
     * Returns the value column (index 2) of the first row with this key, or an empty string when
     * the key is absent, so callers cannot tell an absent key from an empty value.
     */
    public String getConfig(String key) {
        Cursor cursor = this.database.query("configs", this.allColumnsConfig, "key = \"" + key + "\"", null, null, null, null);
        try {
            cursor.moveToFirst();
            String value = "";
            return !cursor.isAfterLast() ? cursor.getString(2) : value;
        } finally{
            cursor.close();
        }
    }

    /*SEARCH*/

    public String deAccent(String str) {
        // NFD splits each accented letter into its base letter plus combining marks, and the regex
        // strips those marks; for example, "Ação" becomes "Acao" and case is kept. A null str
        // makes Normalizer throw NullPointerException.
        String nfdNormalizedString = Normalizer.normalize(str, Normalizer.Form.NFD);
        Pattern pattern = Pattern.compile("\\p{InCombiningDiacriticalMarks}+");
        return pattern.matcher(nfdNormalizedString).replaceAll("");
    }

    /*POSTIT*/

    public PostIt createPostIt(PostIt postIt) {
        // Inserts a note and returns it read back. postid is stored as text alongside the local
        // id.
        ContentValues values = new ContentValues();
        values.put("text", postIt.getText());
        values.put("x", postIt.getX());
        values.put("y", postIt.getY());
        values.put("width", postIt.getWidth());
        values.put("height", postIt.getHeight());
        values.put("id_page", postIt.getIdPage());
        values.put("postid", postIt.getPostid());
        long insertId = this.database.insert("postits", null, values);
        Cursor cursor = this.database.query("postits", this.allColumnsPostIts, " id = " + insertId, null, null, null, null);
        try {
            cursor.moveToFirst();
            return cursorToPostIt(cursor);
        } finally{
            cursor.close();
        }
    }

    /**
     * Returns an empty PostIt, not null, when the id is absent.
     */
    public PostIt getPostIt(int id) {
        PostIt postIt = new PostIt();
        Cursor cursor = this.database.query("postits", this.allColumnsPostIts, "id = " + id , null, null, null, null);
        try {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                postIt = cursorToPostIt(cursor);
                cursor.moveToNext();
            }
        } finally{
            cursor.close();
        }
        return postIt;
    }

    public void deletePostIt(PostIt postIt) {
        long id = postIt.getDbId();
        System.out.println("Comment deleted with id: " + id);
        this.database.delete("postits", " id = " + id, null);
    }

    public void deleteAllPostIts(int id_page) {
        this.database.delete("postits", " id_page = " + id_page, null);
    }

    /**
     * Changes only the text of one note; the number of changed rows is not returned to the caller.
     */
    public void updatePostItText( int id, String text ){
        ContentValues values = new ContentValues();
        values.put("text", text);
        int i = this.database.update("postits", values, "id = " + id + " ", null);
    }

    /**
     * Changes only postid, matched by local id.
     */
    public void updatePostItId( int id, String postid ){
        ContentValues values = new ContentValues();
        values.put("postid", postid);
        int i = this.database.update("postits", values, "id = " + id + " ", null);
    }

    /**
     * Upsert by local id covering all fields; a miss inserts a new note.
     */
    public PostIt updatePostIt(PostIt postIt) {
        ContentValues values = new ContentValues();
        values.put("text", postIt.getText());
        values.put("x", postIt.getX());
        values.put("y", postIt.getY());
        values.put("width", postIt.getWidth());
        values.put("height", postIt.getHeight());
        values.put("id_page", postIt.getIdPage());
        values.put("postid", postIt.getPostid());
        int i = this.database.update("postits", values, "id = " + postIt.getDbId() + " ", null);
        if (i < 1) {
            return createPostIt(postIt);
        } else {
            Cursor cursor = this.database.query("postits", this.allColumnsPostIts, "id = '" + postIt.getDbId() + "'", null, null, null, null);
            try {
                cursor.moveToFirst();
                return cursorToPostIt(cursor);
            } finally {
                cursor.close();
            }
        }
    }

    public ArrayList<PostIt> getAllPostIts(int id_page) {
        ArrayList<PostIt> listPostIts = new ArrayList();
        Cursor cursor = this.database.query("postits", this.allColumnsPostIts, "id_page = " + id_page, null, null, null, null);
        try {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                listPostIts.add(cursorToPostIt(cursor));
                cursor.moveToNext();
            }
        } finally{
            cursor.close();
        }
        return listPostIts;
    }

    /**
     * x and y are read as floats, width and height as ints.
     */
    private PostIt cursorToPostIt(Cursor cursor) {
        PostIt postIt = new PostIt();
        postIt.setDbId(cursor.getInt(0));
        postIt.setText(cursor.getString(1));
        postIt.setX(cursor.getFloat(2));
        postIt.setY(cursor.getFloat(3));
        postIt.setWidth(cursor.getInt(4));
        postIt.setHeight(cursor.getInt(5));
        postIt.setIdPage(cursor.getInt(6));
        postIt.setPostid(cursor.getString(7));
        return postIt;
    }

    /**
     * Returns one Issue per post-it, joined through its page to the edition and publication. Each
     * carries a one-page list whose page holds a single post-it with only its text filled in.
     */
    public ArrayList<Issue> getAllPostIts() {
        ArrayList<Issue> issues = new ArrayList();
        Cursor cursor;
        String query = "select p.cd, i.id, i.ed, i.number, i.datatxt, pa.pageid, pa.number, po.text, pa.id  from issues i, publishs p, pages pa, postits po  where p.id = i.id_publish and pa.id_issue = i.id and po.id_page = pa.id ";
        cursor = this.database.rawQuery(query, null );
        try {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                Issue issue = new Issue();
                issue.setCd(cursor.getString(0));
                issue.setDbId(cursor.getInt(1));
                issue.setEd(cursor.getString(2));
                issue.setNumero(cursor.getString(3));
                issue.setDataText(cursor.getString(4));

                Page p = new Page();
                p.setPageId(cursor.getInt(5));
                p.setPageNumber(cursor.getInt(6));
                p.setDbId( cursor.getInt(8) );

                PostIt postIt = new PostIt();
                postIt.setText( cursor.getString(7) );

                ArrayList<PostIt> postIts = new ArrayList();
                postIts.add( postIt );
                p.setPostIt( postIts );

                ArrayList<Page> pages = new ArrayList();
                pages.add(p);
                issue.setPages(pages);

                issues.add(issue);
                cursor.moveToNext();
            }
        } finally{
            cursor.close();
        }
        return issues;
    }

     /*BANNERS*/

    public Banner createBanner( Banner banner ) {

        // Stores a banner under whichever page, publication and edition ids the object carries,
        // and returns the row read back by its new id.
        ContentValues values = new ContentValues();
        values.put("width", banner.getWidth());
        values.put("height", banner.getHeight());
        values.put("link", banner.getLink());
        values.put("type", banner.getType());
        values.put("src", banner.getSrc());
        values.put("media", banner.getMedia());
        values.put("place", banner.getPlace());
        values.put("html", banner.getHtml());
        values.put("id_page", banner.getIdPage());
        values.put("id_publish", banner.getIdPublish());
        values.put("id_issue", banner.getIdIssue());
        long insertId = this.database.insert("banners", null, values);

        Cursor cursor = this.database.query("banners", this.allColumnsBanners, " id = " + insertId, null, null, null, null);
        try {
            cursor.moveToFirst();
            return cursorToBanner(cursor);
        } finally{
            cursor.close();
        }
    }

    /**
     * Returns an empty Banner, not null, when the id is absent.
     */
    public Banner getBanner( int id ){
        Banner b = new Banner();
        Cursor cursor = this.database.query("banners", this.allColumnsBanners, "id = " + id , null, null, null, null);
        try {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                b = cursorToBanner(cursor);
                cursor.moveToNext();
            }
        } finally{
            cursor.close();
        }
        return b;
    }

    public void deleteBanner(Banner banner) {
        long id = banner.getDbId();
        System.out.println("Comment deleted with id: " + id);
        this.database.delete("banners", " id = " + id, null);
    }

    /**
     * Removes banners whose type is App, whichever page or publication they belong to.
     */
    public void deleteAllAppBanners( ) {
        this.database.delete("banners", " type = 'App'", null);
    }

    public void deleteAllBanners(int id_page) {
        this.database.delete("banners", " id_page = " + id_page, null);
    }

    public void deleteAllBannersPublish(int id_publish) {
        this.database.delete("banners", " id_publish = " + id_publish, null);
    }

    /**
     * Upsert by local id. html, id_publish and id_issue are not part of the update, so they keep
     * their stored values on a hit.
     */
    public Banner updateBanner(Banner banner) {
        ContentValues values = new ContentValues();
        values.put("width", banner.getWidth());
        values.put("height", banner.getHeight());
        values.put("link", banner.getLink());
        values.put("type", banner.getType());
        values.put("src", banner.getSrc());
        values.put("media", banner.getMedia());
        values.put("place", banner.getPlace());
        values.put("id_page", banner.getIdPage());
        int i = this.database.update("banners", values, "id = " + banner.getDbId() + " ", null);
        if (i < 1) {
            return createBanner(banner);
        } else {
            Cursor cursor = this.database.query("banners", this.allColumnsBanners, "id = '" + banner.getDbId() + "'", null, null, null, null);
            try {
                cursor.moveToFirst();
                return cursorToBanner(cursor);
            } finally {
                cursor.close();
            }
        }
    }

    public ArrayList<Banner> getAllBanners(int id_page) {
        ArrayList<Banner> listBanners = new ArrayList();
        Cursor cursor = this.database.query("banners", this.allColumnsBanners, "id_page = " + id_page, null, null, null, null);
        try {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                listBanners.add(cursorToBanner(cursor));
                cursor.moveToNext();
            }
        } finally{
            cursor.close();
        }
        return listBanners;
    }

    /**
     * Returns banners that match both the place and the type exactly.
     */
    public ArrayList<Banner> getAllAppBanner( String place, String type ){
        ArrayList<Banner> listBanners = new ArrayList();
        Cursor cursor = this.database.query("banners", this.allColumnsBanners, "place = \"" + place+"\" and type = \"" + type+"\"" , null, null, null, null);
        try {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                listBanners.add(cursorToBanner(cursor));
                cursor.moveToNext();
            }
        } finally{
            cursor.close();
        }

        return listBanners;
    }

    public ArrayList<Banner> getAllPublishBanner(int id_publish) {
        ArrayList<Banner> listBanners = new ArrayList();
        Cursor cursor = this.database.query("banners", this.allColumnsBanners, "id_publish = " + id_publish, null, null, null, null);
        try {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                listBanners.add(cursorToBanner(cursor));
                cursor.moveToNext();
            }
        } finally{
            cursor.close();
        }
        return listBanners;
    }

    private Banner cursorToBanner(Cursor cursor) {
        Banner banner = new Banner();
        banner.setDbId(cursor.getInt(0));
        banner.setWidth(cursor.getInt(1));
        banner.setHeight(cursor.getInt(2));
        banner.setLink(cursor.getString(3));
        banner.setType(cursor.getString(4));
        banner.setSrc(cursor.getString(5));
        banner.setMedia(cursor.getString(6));
        banner.setPlace(cursor.getString(7));
        banner.setHtml(cursor.getString(8));
        banner.setIdPage(cursor.getInt(9));
        banner.setIdPublish(cursor.getInt(10));
        banner.setIdIssue(cursor.getInt(11));
        return banner;
    }


	/*MEDIAS*/

    public Media getMedias( int issue_id ){
        // Collects all sounds, videos and pictures of an edition with the page number each sits
        // on, using one join query per kind. The mappers read s.*, v.* and pi.* by position after
        // the leading columns, so they follow each table's column order.
        Media media = new Media();

        ArrayList<Sound> listSounds = new ArrayList();

        Cursor cursor;
        // Sounds are matched to pages by local page id, and to the edition through the page's
        // id_issue.
        String query = "select p.number, s.* from pages p join sounds s ON ( p.id = s.id_page )  where p.id_issue = "+issue_id;
        cursor = this.database.rawQuery(query,null);
        try {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                listSounds.add(cursorToSoundMedia(cursor));
                cursor.moveToNext();
            }
        } finally{
            cursor.close();
        }

        media.setSounds(listSounds);

        ArrayList<Video> listVideo = new ArrayList();

        query = "select p.number, v.*  from pages p join videos v ON ( p.id = v.id_page )  where p.id_issue = "+issue_id;
        cursor = this.database.rawQuery(query,null);
        try {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                Video v = cursorToVideoMedia(cursor);
                listVideo.add(v);
                cursor.moveToNext();
            }
        } finally{
            cursor.close();
        }

        media.setVideos(listVideo);

        ArrayList<Pic> listPics = new ArrayList();

            query = "select g.title, p.number, pi.* from pages p join galleries g ON ( p.id = g.id_page )  join pics pi ON ( g.id = pi.id_gallery )  where p.id_issue = "+issue_id;
        cursor = this.database.rawQuery(query,null);
        try {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                Pic p = cursorToPicMedia(cursor);
                listPics.add(p);
                cursor.moveToNext();
            }
        }  finally{
            cursor.close();
        }

        media.setPics(listPics);

        return media;
    }

    /**
     * Checks videos, then gallery pictures, then sounds, and returns true at the first non-zero
     * count; a gallery with no pictures does not count. Each earlier cursor is closed before the
     * variable is reused, and the finally block closes the current one.
     */
    public boolean haveMidias( int issue_id ){

        Cursor cursor;
        String query = "select count(*) from pages p join videos v ON ( p.id = v.id_page )  where p.id_issue = "+issue_id;
        cursor = this.database.rawQuery(query,null);
        try {
            cursor.moveToFirst();
            if( cursor.getInt( 0 ) > 0 ){
                return true;
            }

            cursor.close();
            query = "select count(*) from pages p join galleries g ON ( p.id = g.id_page )  join pics pi ON ( g.id = pi.id_gallery )  where p.id_issue = "+issue_id;
            cursor = this.database.rawQuery(query,null);

            cursor.moveToFirst();
            if( cursor.getInt( 0 ) > 0 ){
                return true;
            }

            cursor.close();
            query = "select count(*) from pages p join sounds s ON ( p.id = s.id_page )  where p.id_issue = "+issue_id;
            cursor = this.database.rawQuery(query,null);

            cursor.moveToFirst();
            if( cursor.getInt( 0 ) > 0 ){
                return true;
            }

        }  finally{
            cursor.close();
        }
        return false;
    }

    /**
     * Column 0 is the gallery title and column 1 the page number from the join, so pi.* starts at
     * index 2.
     */
    private Pic cursorToPicMedia(Cursor cursor) {
        Pic pic = new Pic();
        pic.setGalleryTitle( cursor.getString(0) );
        pic.setNrPage( cursor.getInt(1) );
        pic.setDbId( cursor.getInt(2) );
        pic.setTitle(cursor.getString(3));
        pic.setHref(cursor.getString(4));
        pic.setIdGallery(cursor.getInt(5));
        return pic;
    }

    /**
     * Column 0 is the page number, so the sound's own columns begin at index 1; the icon is not
     * read.
     */
    private Sound cursorToSoundMedia(Cursor cursor) {
        Sound sound = new Sound();
        sound.setNrPage( cursor.getInt(0) );
        sound.setDbId(cursor.getInt(1));
        sound.setX(cursor.getInt(2));
        sound.setY(cursor.getInt(3));
        sound.setWidth(cursor.getInt(4));
        sound.setHeight(cursor.getInt(5));
        sound.setHref(cursor.getString(6));
        sound.setIdPage(cursor.getInt(7));
        return sound;
    }

    /**
     * The video's columns begin at index 1, after the page number; the icon is not read.
     */
    private Video cursorToVideoMedia(Cursor cursor) {
        Video video = new Video();
        video.setNrPage( cursor.getInt(0) );
        video.setDbId(cursor.getInt(1));
        video.setX(cursor.getInt(2));
        video.setY(cursor.getInt(3));
        video.setWidth(cursor.getInt(4));
        video.setHeight(cursor.getInt(5));
        video.setHref(cursor.getString(6));
        video.setIdPage(cursor.getInt(7));
        video.setLabel(cursor.getString(8));
        video.setOnline(cursor.getInt(9));
        return video;
    }

    /*CATEGORY*/

    public Category createCategory(Category category) {
        // Inserts the category by its server id with its three titles and returns the row read
        // back.
        ContentValues values = new ContentValues();
        values.put("id_cat", category.getCategoryId());
        values.put("title", category.getTitle());
        values.put("image", category.getImage());
        values.put("thumb", category.getThumb());
        values.put("title_en", category.getTitleEn());
        values.put("title_es", category.getTitleEs());

        long insertId = this.database.insert("categories", null, values);
        Cursor cursor = this.database.query("categories", this.allColumnsCategory, " id = " + insertId, null, null, null, null);
        try {
            cursor.moveToFirst();
            return cursorToCategory(cursor);
        } finally{
            cursor.close();
        }
    }

    public void deleteCategory(Category category) {
        long id = category.getDbId();
        System.out.println("Comment deleted with id: " + id);
        this.database.delete("categories", " id = " + id, null);
    }

    public void deleteAllCategories() {
        // Android adds no WHERE for an empty where clause, so every category row is deleted.
        this.database.delete("categories", "", null);
    }

    /**
     * Upsert by local id. id_cat is not changed on a hit; a miss creates a new category with it.
     */
    public Category updateCategory(Category category) {
        ContentValues values = new ContentValues();
        values.put("title", category.getTitle());
        values.put("title", category.getTitle());
        values.put("image", category.getImage());
        values.put("thumb", category.getThumb());
        values.put("title_en", category.getTitleEn());
        values.put("title_es", category.getTitleEs());

        int i = this.database.update("categories", values, "id = " + category.getDbId() + " ", null);
        if (i < 1) {
            return createCategory(category);
        } else {
            Cursor cursor = this.database.query("categories", this.allColumnsCategory, "id = '" + category.getDbId() + "'", null, null, null, null);
            try {
                cursor.moveToFirst();
                return cursorToCategory(cursor);
            } finally {
                cursor.close();
            }
        }
    }

    /**
     * An empty selection string means no where clause, so every category is returned.
     */
    public ArrayList<Category> getAllCategory() {
        ArrayList<Category> listCategories = new ArrayList();
        Cursor cursor = this.database.query("categories", this.allColumnsCategory, "", null, null, null, null);
        try {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                listCategories.add(cursorToCategory(cursor));
                cursor.moveToNext();
            }
        } finally{
            cursor.close();
        }
        return listCategories;
    }

    /**
     * Builds a list whose first entry is titled from the categories string with id -2, followed by
     * at most limit stored categories, and a last see-more entry with id 0. For example, limit 5
     * with 9 stored categories gives 7 entries.
     */
    public ArrayList<Category> getCategoryArray( int limit ) {
        ArrayList<Category> listCategories = new ArrayList();
        Category catAll = new Category();
        catAll.setTitle(context.getResources().getString(R.string.categories));
        catAll.setCategoryId(-2);
        listCategories.add(catAll);
        // The limit applies to the stored categories only; the two added entries come on top of
        // it.
        Cursor cursor = this.database.query("categories", this.allColumnsCategory, "", null, null, null, null, ""+limit );
        try {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                listCategories.add(cursorToCategory(cursor));
                cursor.moveToNext();
            }
            Category catMore = new Category();
            catMore.setTitle(context.getResources().getString(R.string.seemore));
            catMore.setCategoryId(0);
            listCategories.add(catMore);

        } finally{
            cursor.close();
        }
        return listCategories;
    }

    /**
     * Returns only the categories that some publication refers to through its category column,
     * optionally narrowed to publications of one type; an empty type means any type.
     */
    public ArrayList<Category> getAllCategoryWithPublish( String type ) {
        ArrayList<Category> listCategories = new ArrayList();
        Cursor cursor;
        if( type.isEmpty() ) {
            cursor = this.database.query("categories", this.allColumnsCategory, " id_cat in ( select category from publishs )", null, null, null, null);
        }else {
            cursor = this.database.query("categories", this.allColumnsCategory, " id_cat in ( select category from publishs where type = '" + type + "' )", null, null, null, null);
        }
        try {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                listCategories.add(cursorToCategory(cursor));
                cursor.moveToNext();
            }
        } finally{
            cursor.close();
        }
        return listCategories;
    }

    public ArrayList<Category> getAllCategoryWithPublish( ) {
        return getAllCategoryWithPublish("");
    }

    /**
     * Looks up by id_cat, the server id, not the local id. Returns an empty Category when none
     * matches.
     */
    public Category getCategory( int id ){
        Category category = new Category();
        Cursor cursor = this.database.query("categories", this.allColumnsCategory, "id_cat = "+ id, null, null, null, null);
        try {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                category = cursorToCategory(cursor);
                cursor.moveToNext();
            }
        } finally{
            cursor.close();
        }
        return category;
    }

    /**
     * The displayed title follows the device language: es picks title_es (index 6), en picks
     * title_en (index 5), and any other language gets the base title. Both translations are stored
     * on the model either way.
     */
    private Category cursorToCategory(Cursor cursor) {
        Category category = new Category();
        category.setDbId(cursor.getInt(0));
        category.setCategoryId(cursor.getInt(1));

        if( context.getResources().getConfiguration().locale.getLanguage().equals("es") ){
            category.setTitle( cursor.getString(6) );
        } else if( context.getResources().getConfiguration().locale.getLanguage().equals("en") ){
            category.setTitle(cursor.getString(5));
        } else {
            category.setTitle(cursor.getString(2));
        }

        category.setImage(cursor.getString(3));
        category.setThumb(cursor.getString(4));
        category.setTitleEn(cursor.getString(5));
        category.setTitleEs(cursor.getString(6));
        return category;
    }

    /*ITEMS_TEXT*/

    public void createTextItens(ArrayList<TextItem> textItens, long insertId) {
        // One ContentValues is reused across items, and every key is overwritten on each pass, so
        // no value carries over from one item to the next. Each insert runs on its own unless the
        // caller has a transaction open.
        ContentValues values = new ContentValues();
        for( TextItem t : textItens ) {
            values.put("x", t.getX());
            values.put("y", t.getY());
            values.put("width", t.getWidth());
            values.put("height", t.getHeight());
            values.put("px", t.getPx());
            values.put("py", t.getPy());
            values.put("pagew", t.getPagew());
            values.put("pageh", t.getPageh());
            values.put("id_page", insertId);
            values.put("text", t.getText());
            this.database.insert("textitens", null, values);
        }
    }

    public void createTextItensH(ArrayList<TextItem> textItens, long insertId) {
        // Bulk variant built on the InsertHelper, which compiles the insert once and binds column
        // indexes looked up before the loop. Any exception stops the remaining items and is only
        // logged, and the helper is closed in every case.
        DatabaseUtils.InsertHelper ih = new DatabaseUtils.InsertHelper(this.database, "textitens");
        final int xColIndex = ih.getColumnIndex("x");
        final int yColIndex = ih.getColumnIndex("y");
        final int widthColIndex = ih.getColumnIndex("width");
        final int heightCOlIndex = ih.getColumnIndex("height");
        final int pxCOlIndex = ih.getColumnIndex("px");
        final int pyCOlIndex = ih.getColumnIndex("py");
        final int pagewColIndex = ih.getColumnIndex("pagew");
        final int pagehCOlIndex = ih.getColumnIndex("pageh");
        final int idCOlIndex = ih.getColumnIndex("id_page");
        final int textCOlIndex = ih.getColumnIndex("text");
        Log.i("DOWNLOAD", "Inserindo : "+textItens.size() + " texts XML" );
        try {
            for (TextItem item : textItens) {
                ih.prepareForInsert();
                ih.bind(xColIndex, item.getX());
                ih.bind(yColIndex, item.getY());
                ih.bind(widthColIndex, item.getWidth());
                ih.bind(heightCOlIndex, item.getHeight());
                ih.bind(pxCOlIndex, item.getPx());
                ih.bind(pyCOlIndex, item.getPy());
                ih.bind(pagewColIndex, item.getPagew());
                ih.bind(pagehCOlIndex, item.getPageh());
                ih.bind(idCOlIndex, insertId);
                ih.bind(textCOlIndex, item.getText());
                ih.execute();
            }
        } catch ( Exception e ){
            Log.e("DOWNLOAD", "Erro ao criar texto : "+e.getStackTrace().toString());
        } finally{
            ih.close();
        }
    }

    /**
     * Runs every insert in one transaction. A failing item is logged and skipped while the rest go
     * on, and the finally block always commits whatever was inserted.
     */
    public void createTextItensS(ArrayList<TextItem> textItens, long insertId) {
        Log.i("DOWNLOAD", "Inserindo : "+textItens.size() + " texts XML" );
        this.database.beginTransactionNonExclusive();
        try {
            for (TextItem item : textItens) {
                try {
                    // Values are written into the SQL text. Single quotes in the text become
                    // double quotes so the quoted literal is not cut short; for example, it's
                    // becomes it"s.
                    this.database.execSQL("Insert into textitens ( x, y, width, height, px, py, pagew, pageh, id_page, text ) values ("+item.getX()+", "+item.getY()+", "+item.getWidth()+", "+item.getHeight()+", "+item.getPx()+", "+item.getPy()+", "+item.getPagew()+", "+item.getPageh()+", "+insertId+", '"+item.getText().replace('\'','"')+"' )");
                } catch ( Exception e ){
                    Log.e("DOWNLOAD", "Erro ao criar texto : "+item.getText());
                    e.printStackTrace();
                }
            }
        } finally{
            this.database.setTransactionSuccessful();
            this.database.endTransaction();
        }
    }

    public void deleteAllItemText(int id_page) {
        this.database.delete("textitens", " id_page = " + id_page, null);
    }

    /**
     * Returns the text blocks of one page, in table order.
     */
    public ArrayList<TextItem> getAllItemText(int id_page) {
        ArrayList<TextItem> listLink = new ArrayList();
        Cursor cursor = this.database.query("textitens", this.allColumnsItemText, "id_page = " + id_page, null, null, null, null);
        try {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                listLink.add(cursorToTextItem(cursor));
                cursor.moveToNext();
            }
        } finally{
            cursor.close();
        }
        return listLink;
    }

    private TextItem cursorToTextItem(Cursor cursor) {
        TextItem textItem = new TextItem();
        textItem.setDbId(cursor.getInt(0));
        textItem.setX(cursor.getInt(1));
        textItem.setY(cursor.getInt(2));
        textItem.setWidth(cursor.getInt(3));
        textItem.setHeight(cursor.getInt(4));
        textItem.setPx(cursor.getInt(5));
        textItem.setPy(cursor.getInt(6));
        textItem.setPagew(cursor.getInt(7));
        textItem.setPageh(cursor.getInt(8));
        textItem.setIdPage(cursor.getInt(9));
        textItem.setText(cursor.getString(10));
        return textItem;
    }

    /**
     * Finds text blocks of one edition that contain every term of the search, without
     * de-accenting, joined to their page, publication and edition. alreadyContains keeps a block
     * only when no hit already kept has the same pageid and an equal non-null textContent. Several
     * blocks on a page with stored text therefore collapse to one result, while pages without
     * textContent keep every block.
     */
    public ArrayList<TextItemSearch> searchWordInIssue(String text, int idIssue) {
        ArrayList<TextItemSearch> listTextItemSearch = new ArrayList();
        ArrayList<String> args = new ArrayList<>();

        // ti.* supplies indexes 0 to 10, so the page and edition columns land at 11 to 15, where
        // cursorToTextItemSearch expects them.
        String query0 = "select ti.*, pg.pageid, pg.number, pg.textContent, p.cd, i.ed from publishs p, issues i, pages pg, textitens ti where p.id = i.id_publish and i.id = pg.id_issue and pg.id = ti.id_page and";
        query0 += " i.id = "+idIssue+" and (";

        String[] terms = text.split(" ");
        String ands = "1 = 1 ";

        for( String term : terms ){
            ands += " and ( ti.text like ? ) ";
            args.add("%"+term+"%");
        }

        query0 += ands + " ) ";

        Cursor cursor = this.database.rawQuery(query0, args.toArray(new String[0]));

        try {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                TextItemSearch tis = cursorToTextItemSearch(cursor);
                if( !alreadyContains( tis, listTextItemSearch ) ) {
                    listTextItemSearch.add(tis);
                }
                cursor.moveToNext();
            }
        }  finally{
            cursor.close();
        }
        return listTextItemSearch;
    }

    /**
     * The pages of an edition whose text holds every word of the search, in page order.
     */
    public ArrayList<TextItemSearch> searchWordInTextContent(String text, int idIssue) {
        ArrayList<TextItemSearch> listTextItemSearch = new ArrayList();
        ArrayList<String> args = new ArrayList<>();
        String query = "select pg.pageid, pg.number, pg.textContent, p.cd, i.ed from publishs p, issues i, pages pg where p.id = i.id_publish and i.id = pg.id_issue and i.id = ?";
        args.add(String.valueOf(idIssue));
        // trim drops leading and trailing spaces so they do not add an empty %% term; double
        // spaces inside the text still do.
        for (String term : text.trim().split(" ")) {
            query += " and pg.textContent like ?";
            args.add("%" + term + "%");
        }
        Cursor cursor = this.database.rawQuery(query + " order by pg.number", args.toArray(new String[0]));
        try {
            // Starting before the first row, moveToNext visits every row and ends the loop at once
            // on an empty result.
            while (cursor.moveToNext()) {
                TextItemSearch tis = new TextItemSearch();
                tis.setPageid(cursor.getInt(0));
                tis.setNumber(cursor.getInt(1));
                tis.setTextContent(cursor.getString(2));
                tis.setCd(cursor.getString(3));
                tis.setEd(cursor.getString(4));
                listTextItemSearch.add(tis);
            }
        } finally {
            cursor.close();
        }
        return listTextItemSearch;
    }

    /**
     * Two hits count as the same only when their pageid matches and both textContent values are
     * non-null and equal; a null on either side always counts as new.
     */
    private boolean alreadyContains(TextItemSearch tis, ArrayList<TextItemSearch> listTextItemSearch){
        for( TextItemSearch tisInList : listTextItemSearch ){
            if( tisInList.getPageid() == tis.getPageid() ){
                if( tis.getTextContent() != null && tisInList.getTextContent() != null && tis.getTextContent().equals(tisInList.getTextContent()) ){
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Positions follow the select: ti.* first, then pageid, number, textContent, cd and ed.
     */
    private TextItemSearch cursorToTextItemSearch(Cursor cursor) {
        TextItemSearch textItem = new TextItemSearch();
        textItem.setDbId(cursor.getInt(0));
        textItem.setX(cursor.getInt(1));
        textItem.setY(cursor.getInt(2));
        textItem.setWidth(cursor.getInt(3));
        textItem.setHeight(cursor.getInt(4));
        textItem.setPx(cursor.getInt(5));
        textItem.setPy(cursor.getInt(6));
        textItem.setPagew(cursor.getInt(7));
        textItem.setPageh(cursor.getInt(8));
        textItem.setIdPage(cursor.getInt(9));
        textItem.setText(cursor.getString(10));
        textItem.setPageid( cursor.getInt(11));
        textItem.setNumber(cursor.getInt(12));
        textItem.setTextContent(cursor.getString(13));
        textItem.setCd(cursor.getString(14));
        textItem.setEd(cursor.getString(15));
        return textItem;
    }

    /*PERMISSION*/

    public void updatePermission(ArrayList<Permission> permissions_str) {
        // A null or empty list returns before any transaction is opened.
        if( permissions_str == null || permissions_str.isEmpty() ) return;
        beginTran();
        try {
            // size counts down, so permissions are taken from the end of the list backwards. For
            // example, 25 permissions produce three statements covering 11, 11 and 3 editions.
            int size = permissions_str.size();
            int conta;
            StringBuilder query = new StringBuilder();
            ArrayList<Object> args = new ArrayList<>();
            // Marks the permitted editions as bought, in batches of up to 11 editions per statement
            while ( size > 0){
                // The leading '-1' keeps the in list non-empty before any placeholder is added;
                // the real eds are bound as arguments.
                query.append("update issues set buy = 2 where issues.ed in('-1'");
                conta = 0;
                while( size > 0){
                    Permission per = permissions_str.get( size-1 );
                    query.append(",?");
                    args.add(String.valueOf(per.getEd()));
                    size--; conta++;
                    if( conta>10) break;
                }
                query.append(")");
                // execSQL with bind arguments fills the ? placeholders in order with the eds
                // collected for this batch.
                this.database.execSQL( query.toString(), args.toArray() );
                // The builder and argument list are reset so each batch starts a fresh statement.
                query.setLength(0);
                args.clear();
            }
        } finally {
            endTrans();
        }
    }

    /**
     * Reverts only the buy value 2 that updatePermission sets, back to 0; every other buy value
     * stays.
     */
    public void updatePermissionLogout(){
        String query = "update issues set buy = 0 where buy = 2 ";
        if( !query.isEmpty() )
            this.database.execSQL( query );
    }

    /**
     * Replaces the pages and index of a stored edition with those of _issue inside one
     * transaction, marking every page as not downloaded (download 0). Each early return ends the
     * transaction with endTrans, which commits, so the page and index deletes already made stay in
     * place when _issue or its pages are null. Returns _issue itself, with the edition id now on
     * its pages and index entries.
     */
    public Issue insertIssueDetail( String cd, String ed, Issue _issue ) {
        beginTran();
        Publish publish = getPublishByCd(cd);
        if( publish == null ) { endTrans(); return null; }
        Issue issue = getIssueByEd(publish.getDbId(), ed);
        if( issue == null) { endTrans(); return null; }
        deleteAllPages(issue.getDbId());
        deleteAllIndexs(issue.getDbId());

        if( _issue == null || _issue.getPages() == null ) { endTrans(); return null; }

        for (Page page : _issue.getPages()) {
            page.setIdIssue(issue.getDbId());
            page.setDownload(0);
            createPage(page);
        }

        for (Index index : _issue.getIndexes()) {
            index.setIdIssue(issue.getDbId());
            for (Page page : _issue.getPages()) {
                // Each index entry takes the page number of the page whose pageId it names, and
                // the last match wins; an entry that names no page keeps its own number.
                if (page.getPageId() == index.getPageId()) {
                    index.setNumberPage(page.getPageNumber());
                }
            }
            createIndex(index);
        }
        endTrans();
        return _issue;
    }

    /**
     * Syncs one publication's editions with a server list. Each incoming edition is upserted
     * through updateIssueFromXML in one transaction, and a failure on one is logged while the rest
     * go on. Stored editions whose ed is missing from the list are then deleted in a second
     * transaction. An empty list skips the delete step entirely.
     */
    public void updateIssueFromXMLissues( int id_publish, ArrayList<Issue> issues ) {
        beginTran();
        try {
            Log.d("maven", "Atualizando edicoes "+issues.size());
            for( int i = 0; i < issues.size(); i++ ) {
                Log.d("maven", "Atualizando edicoes "+issues.get(i).getTitulo());

                // keepAvailableValue sets how many of the first editions in the list get auto
                // download: the configured value plus one when it is below 7, otherwise the whole
                // list. For example, a configured value of 2 gives 3, which flags indexes 0, 1 and
                // 2.
                Config config = ((MavenFlipApp) context.getApplicationContext()).getConfig();
                int keepAvailableValue = issues.size();
                if (config.getKeepAvailableValue() < 7) {
                    keepAvailableValue = config.getKeepAvailableValue() + 1;
                }
                Issue issueInDb = getIssueByEd( id_publish, issues.get(i).getEd() );

                // Outside this first branch, a stored edition's auto value replaces whatever the
                // server sent; only an edition not yet stored keeps the server's value.
                if (config.isAutoDownload() && i < keepAvailableValue && issues.get(i).getAuto() == 0) {
                    Log.d("1236", "Setando auto download: "+issues.get(i).getTitulo());
                    issues.get(i).setAuto(1);
                } else if( issueInDb!=null ){
                    // Se é false, mantém como estava, preservando entre atualizações do download automático
                    issues.get(i).setAuto( issueInDb.getAuto() );
                }

                // id_publish is set before the upsert because updateIssueFromXML matches on it
                // together with ed.
                issues.get(i).setIdPublish(id_publish);
                try {
                    updateIssueFromXML(issues.get(i));
                } catch ( Exception e ){
                    Log.e("maven", "Erro ao atualizar issue " + issues.get(i).getEd()+ " : " + e.getMessage(), e);
                }
            }

            if( !issues.isEmpty() ) {
                // Commits the upserts; the delete pass then opens its own transaction, which the
                // finally block closes.
                endTrans();

                ArrayList<Issue> bancoIssues = null;
                // With an empty filtro_ano_inicial string, all stored editions are compared;
                // otherwise only those in the selected period are, so editions outside it are
                // never deleted by this pass.
                if (context.getResources().getString(R.string.filtro_ano_inicial).equals("")) {
                    bancoIssues = getAllIssue(id_publish);
                } else {
                    bancoIssues = getAllIssueByDate(id_publish);
                }
                beginTran();
                for (Issue b : bancoIssues) {
                    boolean encontrou = false;
                    // A stored edition survives when any incoming edition has the same ed. The
                    // check is a nested scan, so its cost grows with the product of both list
                    // sizes.
                    for (Issue m : issues) {
                        if (m.getEd().equals(b.getEd()))
                            encontrou = true;
                    }
                    if (!encontrou) {
                        Log.d("maven debug", "DELETE ISSUE " + b.getTitulo() +" = "+b.getEd());
                        deleteIssue(b);
                    }
                }
            }
        } catch( Exception e ){
            e.printStackTrace();
        } finally {
            endTrans();
        }
    }

    /**
     * Counts rows with this id through a compiled statement; returns true for one or more.
     */
    public boolean doesNewsExists(int id){
        new ArrayList<>();
        String selectNoticias = "select count (*) from news where id =?";
        SQLiteStatement sqLiteStatement = this.database.compileStatement(selectNoticias);
        try {
            sqLiteStatement.bindLong(1,id);
            if(sqLiteStatement.simpleQueryForLong()>0) return true;
            return false;
        } finally {
            sqLiteStatement.close();
        }
    }

    /**
     * Inserts a news item only when its id is new. It first creates the thumbnail or reuses the
     * stored one, and stores the thumbnail's id in the thumb column, or an empty string when there
     * is none. Whether or not it inserted, it returns the stored row read back by id, so an
     * existing item comes back unchanged. Any failure while inserting returns null.
     */
    public News createNews(News news) {
        if (!doesNewsExists( (int) news.getId())) {
            try {
                NewsThumb thumb = null;
                if (news.getThumb() != null) {
                    if (!doesThumbExists((int) news.getThumb().getId())) {
                        thumb = createThumb(news.getThumb());
                    } else {
                        String selectThumbQuery = "SELECT * FROM newsthumb WHERE id = ?";
                        Cursor cursor = this.database.rawQuery(selectThumbQuery, new String[]{String.valueOf(news.getThumb().getId())});
                        try {
                            cursor.moveToFirst();
                            thumb = cursorToThumb(cursor);
                        } finally {
                            closeCursor(cursor);
                        }
                    }
                }

                ContentValues values = new ContentValues();
                values.put("importance", news.getImportance());
                values.put("summary", news.getSummary());
                values.put("publication_date", news.getPublicationDate());
                values.put("id", news.getId());
                values.put("color", news.getColor());
                values.put("title", news.getTitle());
                values.put("hook", news.getHook());
                if (thumb != null) {
                    values.put("thumb", thumb.getId());
                } else values.put("thumb", "");
                values.put("url", news.getUrl());
                values.put("category", news.getCategory());
                values.put("comments_count", news.getCommentsCount());
                values.put("favorite", news.isFavorite() ? 1 : 0);
                values.put("is_read", news.isRead() ? 1 : 0);
                values.put("timestamp", news.getTimestamp());
                values.put("categoryId", news.getCategoryId());
                values.put("bgcolor", news.getBgcolor());
                values.put("videoCapa", news.getVideoCapa());
                values.put("caption", news.getCaption());
                values.put("publicationDateLabel", news.getPublicationDateLabel());
                values.put("bloqueioPaywall", news.getBloqueioPaywall());
                values.put("permiteComentarios", news.getPermiteComentarios());
                values.put("permiteCompartilhar", news.getPermiteCompartilhar());
                values.put("type", news.getType());
                values.put("videoCapaAutoPlay", news.getVideoCapaAutoPlay());
                values.put("html", news.getHtml());
                long insertId = this.database.insert("news", null, values);
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }
        Cursor cursor = this.database.query("news", this.allColumnsNews, " id = " + news.getId(), null, null, null, null);
        try {
            cursor.moveToFirst();
            return cursorToNews(cursor);
        } finally {
            closeCursor(cursor);
        }
    }

    /**
     * Same insert path as createNews, but an existing id is refreshed through updateNews before
     * the row is read back.
     */
    public News createNewNews(News news) {
        if (!doesNewsExists( (int) news.getId())) {
            try {
                NewsThumb thumb = null;
                if (news.getThumb() != null) {
                    if (!doesThumbExists((int) news.getThumb().getId())) {
                        thumb = createThumb(news.getThumb());
                    } else {
                        String selectThumbQuery = "SELECT * FROM newsthumb WHERE id = ?";
                        Cursor cursor = this.database.rawQuery(selectThumbQuery, new String[]{String.valueOf(news.getThumb().getId())});
                        try {
                            cursor.moveToFirst();
                            thumb = cursorToThumb(cursor);
                        } finally {
                            closeCursor(cursor);
                        }
                    }
                }

                ContentValues values = new ContentValues();
                values.put("importance", news.getImportance());
                values.put("summary", news.getSummary());
                values.put("publication_date", news.getPublicationDate());
                values.put("id", news.getId());
                values.put("color", news.getColor());
                values.put("title", news.getTitle());
                values.put("hook", news.getHook());
                if (thumb != null) {
                    values.put("thumb", thumb.getId());
                } else values.put("thumb", "");
                values.put("url", news.getUrl());
                values.put("category", news.getCategory());
                values.put("comments_count", news.getCommentsCount());
                values.put("favorite", news.isFavorite() ? 1 : 0);
                values.put("is_read", news.isRead() ? 1 : 0);
                values.put("timestamp", news.getTimestamp());
                values.put("categoryId", news.getCategoryId());
                values.put("bgcolor", news.getBgcolor());
                values.put("videoCapa", news.getVideoCapa());
                values.put("caption", news.getCaption());
                values.put("publicationDateLabel", news.getPublicationDateLabel());
                values.put("bloqueioPaywall", news.getBloqueioPaywall());
                values.put("permiteComentarios", news.getPermiteComentarios());
                values.put("permiteCompartilhar", news.getPermiteCompartilhar());
                values.put("type", news.getType());
                values.put("videoCapaAutoPlay", news.getVideoCapaAutoPlay());
                values.put("html", news.getHtml());
                long insertId = this.database.insert("news", null, values);
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }else{
            updateNews(news);
        }
        Cursor cursor = this.database.query("news", this.allColumnsNews, " id = " + news.getId(), null, null, null, null);
        try {
            cursor.moveToFirst();
            return cursorToNews(cursor);
        } finally {
            closeCursor(cursor);
        }
    }

    /**
     * Maps the 25 columns by position. thumb is read as a double at index 7: an empty string reads
     * as 0.0 and means no thumbnail, and any other value is looked up in newsthumb.
     */
    private News cursorToNews(Cursor cursor){
        News news = new News();
        news.setImportance(cursor.getDouble(0));
        news.setSummary(cursor.getString(1));
        news.setPublicationDate(cursor.getString(2));
        news.setId(cursor.getLong(3));
        news.setColor(cursor.getString(4));
        news.setTitle(cursor.getString(5));
        news.setHook(cursor.getString(6));
        if( cursor.getDouble(7) != 0.0 ) {
            String selectThumbQuery = "SELECT * FROM newsthumb WHERE id = ?";
            Cursor cursorThumb = this.database.rawQuery(selectThumbQuery, new String[]{String.valueOf(cursor.getDouble(7))});
            NewsThumb thumb;
            try {
                cursorThumb.moveToFirst();
                thumb = cursorToThumb(cursorThumb);
            } finally {
                closeCursor(cursorThumb);
            }
            news.setThumb(thumb);
        }else{
            news.setThumb(null);
        }
        news.setUrl(cursor.getString(8));
        news.setCategory(cursor.getString(9));
        news.setCommentsCount(cursor.getInt(10));
        news.setFavorite(cursor.getInt(11) == 1);
        try {
            news.setRead(cursor.getInt(12) == 1);
        }catch (Exception e){
            e.printStackTrace();
        }
        news.setTimestamp(cursor.getLong(13));
        news.setCategoryId(cursor.getLong(14));
        news.setBgcolor(cursor.getString(15));
        news.setVideoCapa(cursor.getString(16));
        news.setCaption(cursor.getString(17));
        news.setPublicationDateLabel(cursor.getString(18));
        news.setBloqueioPaywall(cursor.getString(19));
        news.setPermiteComentarios(cursor.getString(20));
        news.setPermiteCompartilhar(cursor.getString(21));
        news.setType(cursor.getString(22));
        news.setVideoCapaAutoPlay(cursor.getString(23));
        news.setHtml(cursor.getString(24));
        return news;
    }

    /**
     * Writes the item's fields by id and always resets is_read to unread; favorite, thumb,
     * publication_date, comments_count and bgcolor keep their stored values. When no row has this
     * id it falls back to createNews.
     */
    public News updateNews(News news) {
        ContentValues values = new ContentValues();
        values.put("importance",news.getImportance());
        values.put("summary",news.getSummary());
        values.put("id",news.getId());
        values.put("color",news.getColor());
        values.put("title",news.getTitle());
        values.put("hook",news.getHook());
        values.put("url",news.getUrl());
        values.put("categoryId",news.getCategoryId());
        values.put("category",news.getCategory());
        values.put("timestamp",news.getTimestamp());
        values.put("caption",news.getCaption());
        values.put("videoCapa",news.getVideoCapa());
        values.put("is_read",false);
        values.put("publicationDateLabel",news.getPublicationDateLabel());
        values.put("permiteCompartilhar",news.getPermiteCompartilhar());
        values.put("permiteComentarios",news.getPermiteComentarios());
        values.put("bloqueioPaywall",news.getBloqueioPaywall());
        values.put("type",news.getType());
        values.put("videoCapaAutoPlay",news.getVideoCapaAutoPlay());
        values.put("html",news.getHtml());
        int i = this.database.update("news", values, "id = " + news.getId() + " ", null);
        if (i < 1) {
            return createNews(news);
        } else {
            Cursor cursor = this.database.query("news", this.allColumnsNews, "id = '" + news.getId() + "'", null, null, null, null);
            try {
                cursor.moveToFirst();
                return cursorToNews(cursor);
            } finally {
                cursor.close();
            }
        }
    }

    private User cursorToUser( Cursor cursor ){
        User user = new User();
        user.setId( cursor.getInt(0) );
        user.setName( cursor.getString(1) );
        user.setEmail( cursor.getString(2) );
        user.setToken( cursor.getString(3) );
        user.setLastLogin( cursor.getString(4) );
        user.setType( cursor.getString(5) );
        user.setAvatar( cursor.getString(6) );
        user.setStatus( cursor.getString(7) );
        return user;
    }

    public void setNewsAsRead(News news){
        ContentValues values = new ContentValues();
        values.put("is_read", "1");
        this.database.update("news", values, "id = " + news.getId(), null);
    }

    public void setNewsAsFav(News news){
        ContentValues values = new ContentValues();
        values.put("favorite", "1");
        this.database.update("news", values, "id = " + news.getId(), null);
    }

    public void unsetNewsAsFav(News news){
        ContentValues values = new ContentValues();
        values.put("favorite", "0");
        this.database.update("news", values, "id = " + news.getId(), null);
    }

    /**
     * Marks every stored news item as unread in a single statement.
     */
    public void setAllNewsNotRead() {
        ContentValues values = new ContentValues();
        values.put("is_read", "0");
        this.database.update("news", values, null, null);
    }

    /**
     * Loads every news row, each with a possible thumbnail lookup, and keeps the favourites by
     * filtering in Java rather than in the where clause.
     */
    public ArrayList<News> getAllFavNews() {
        ArrayList<News> news = new ArrayList();
        String selectNoticias = "SELECT * FROM news";
        Cursor cursor = this.database.rawQuery(selectNoticias, null);
        try {
            cursor.moveToFirst();
            if (cursor.getCount() > 0) {
                do {
                    News n = null;
                    n = cursorToNews(cursor);
                    if (n.isFavorite()) news.add(n);
                } while (cursor.moveToNext());
            }
        } finally {
            closeCursor(cursor);
        }
        return news;
    }

    public ArrayList<News> getAllNews() {
        ArrayList<News> news = new ArrayList();
        String selectNoticias = "SELECT * FROM news";
        Cursor cursor = this.database.rawQuery(selectNoticias, null);
        try {
            cursor.moveToFirst();
            if (cursor.getCount() > 0) {
                do {
                    News n = cursorToNews(cursor);
                    news.add(n);
                } while (cursor.moveToNext());
            }
        } finally {
            closeCursor(cursor);
        }
        return news;
    }

    /**
     * category is bound as a parameter and must match the stored value exactly.
     */
    public ArrayList<News> getAllNewsTag(String category) {
        ArrayList<News> news = new ArrayList();
        String selectNoticias = "SELECT * FROM news where CATEGORY = ?";
        Cursor cursor = this.database.rawQuery(selectNoticias, new String[]{String.valueOf(category)});
        try {
            cursor.moveToFirst();
            if (cursor.getCount() > 0) {
                do {
                    News n = cursorToNews(cursor);
                    news.add(n);
                } while (cursor.moveToNext());
            }
        } finally {
            closeCursor(cursor);
        }
        return news;
    }

    /**
     * True only when a row with this id has favorite 1; an absent id gives false.
     */
    public boolean isNewsFav(double id) {
        String selectNoticias = "SELECT * FROM news WHERE id = ? AND favorite = ?";
        Cursor cursor = this.database.rawQuery(selectNoticias, new String[] {String.valueOf(id), "1"});
        News news = null;
        try {
            cursor.moveToFirst();
            if (cursor.getCount() > 0 ){
                news = cursorToNews(cursor);
            }
        } finally {
            closeCursor(cursor);
        }
        return news != null && news.isFavorite();
    }

    /**
     * Returns false for an absent id as well as for an unread item.
     */
    public boolean isNewsRead(double id) {
        String selectNoticias = "SELECT * FROM news WHERE id = ?";
        Cursor cursor = this.database.rawQuery(selectNoticias, new String[] {String.valueOf(id)});
        News news = null;
        try {
            cursor.moveToFirst();
            if (cursor.getCount() > 0 ){
                news = cursorToNews(cursor);
            }
        } finally {
            closeCursor(cursor);
        }
        return news != null && news.isRead();
    }

    public void deleteNews(double id) {
        this.database.delete("news", " id = " + id, null);
    }

    public boolean doesThumbExists(int id){
        new ArrayList<>();
        String selectNoticias = "select count (*) from newsthumb where id = ?";
        SQLiteStatement sqLiteStatement = this.database.compileStatement(selectNoticias);
        try {
            sqLiteStatement.bindLong(1,id);
            if(sqLiteStatement.simpleQueryForLong()>0) return true;
            return false;
        } finally {
            sqLiteStatement.close();
        }
    }

    /**
     * Stores the thumbnail under its own id and returns it read back through a SELECT *, so
     * cursorToThumb's positions follow the newsthumb table's column order.
     */
    private NewsThumb createThumb(NewsThumb thumb) {
        ContentValues values = new ContentValues();
        values.put("active", thumb.getActive());
        values.put("path_thumb", thumb.getPathThumb());
        values.put("id", thumb.getId());
        values.put("creation_date", thumb.getCreationDate());
        values.put("path_media", thumb.getPathMedia());
        values.put("type_path", thumb.getTypePath());
        values.put("bytes", thumb.getBytes());
        values.put("copyright", thumb.getCopyright());
        values.put("type_media", thumb.getTypeMedia());
        values.put("content_type", thumb.getContentType());
        values.put("name", thumb.getName());
        long insertId = this.database.insert("newsthumb", null, values);
        String selectThumbQuery = "SELECT * FROM newsthumb WHERE id = ?";
        Cursor cursor = this.database.rawQuery(selectThumbQuery, new String[]{ String.valueOf(thumb.getId()) } );
        try {
            cursor.moveToFirst();
            return cursorToThumb(cursor);
        } finally {
            closeCursor(cursor);
        }
    }

    /**
     * Closes the cursor it is given before returning, so callers cannot read more rows from it
     * afterwards.
     */
    private NewsThumb cursorToThumb(Cursor cursor) {
        NewsThumb thumb = new NewsThumb();
        thumb.setActive(cursor.getString(0));
        thumb.setPathThumb(cursor.getString(1));
        thumb.setId(cursor.getDouble(2));
        thumb.setCreationDate(cursor.getString(3));
        thumb.setPathMedia(cursor.getString(4));
        thumb.setTypePath(cursor.getString(5));
        thumb.setBytes(cursor.getDouble(6));
        thumb.setCopyright(cursor.getString(7));
        thumb.setTypeMedia(cursor.getString(8));
        thumb.setContentType(cursor.getString(9));
        thumb.setName(cursor.getString(10));
        cursor.close();
        return thumb;
    }

    public boolean doesDrawerExists(int id){
        new ArrayList<>();
        String selectNoticias = "select count (*) from draweritem where id =?";
        SQLiteStatement sqLiteStatement = this.database.compileStatement(selectNoticias);
        try {
            sqLiteStatement.bindLong(1,id);
            if(sqLiteStatement.simpleQueryForLong()>0) return true;
            return false;
        } finally {
            sqLiteStatement.close();
        }
    }

    /**
     * Inserts a drawer item when its id is new, writing each of its submenus first through this
     * same method so the children exist before the parent. The submenus column holds
     * String.valueOf of a copy of the list, that is, the list's toString text; the children
     * themselves are found later by parentId. An existing id is left untouched, failures are
     * printed, and the item is returned in every case.
     */
    public DrawerItem createdrawerItem(DrawerItem item){
        if(!doesDrawerExists( item.getId() )) {
            try {
                if (item.getSubMenus() != null) {
                    for (DrawerItem _item : item.getSubMenus()) {
                        if (!doesDrawerExists(_item.getId())) {
                            createdrawerItem(_item);
                        }
                    }
                }
                ContentValues values = new ContentValues();
                values.put("id", item.getId());
                values.put("name", item.getName());
                values.put("menuorder", item.getOrder());
                values.put("parentId", item.getParentId());
                values.put("description", item.getDescription());
                values.put("type", item.getType());
                values.put("productId", item.getProductId());
                values.put("active", item.getActive());
                values.put("languageId", item.getLanguageId());
                values.put("layoutId", item.getLayoutId());
                values.put("pageUrl", item.getPageUrl());
                values.put("color", item.getColor());
                values.put("bgcolor", item.getBgcolor());
                values.put("iconcolor", item.getIconcolor());
                values.put("enviroment", item.getEnvironment());
                values.put("appVertical", item.getAppVertical());
                values.put("appHorizontal", item.getAppHorizontal());
                values.put("iconeMenuapp",item.getIconeMenuapp());
                if( item.getSubMenus() != null){
                    ArrayList<DrawerItem> _items = new ArrayList<>();
                    for(DrawerItem d : item.getSubMenus()){
                        _items.add(d);
                    }
                    values.put("submenus",String.valueOf(_items));
                }else values.put("submenus","");
                long insertId = this.database.insert("draweritem", null, values);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return  item;
    }

    public void clearDrawerItems(){
        this.database.execSQL( "delete from draweritem" );
    }

    /**
     * Inserts without checking for an existing id, unlike createdrawerItem, and returns the item
     * exactly as passed.
     */
    public DrawerItem saveDrawerItem(DrawerItem item) {
        ContentValues values = new ContentValues();
        values.put("id", item.getId());
        values.put("name", item.getName());
        values.put("menuorder", item.getOrder());
        if(String.valueOf(item.getParentId()) != null && String.valueOf(item.getParentId()) != "" ) {
            values.put("parentId", item.getParentId());
        }
        values.put("description", item.getDescription());
        values.put("type", item.getType());
        values.put("productId", item.getProductId());
        values.put("active", item.getActive());
        values.put("languageId", item.getLanguageId());
        values.put("layoutId", item.getLayoutId());
        if(item.getPageUrl() != null  && item.getPageUrl() != "" ){
            values.put("pageUrl", item.getPageUrl());
        }
        if(item.getColor()!=null && item.getColor()!=""){
            values.put("color", item.getColor());
        }
        if(item.getBgcolor()!=null && item.getBgcolor()!="" ) {
            values.put("bgcolor", item.getBgcolor());
        }
        if(item.getIconcolor()!= null && item.getIconcolor()!=""){
            values.put("iconcolor", item.getIconcolor());
        }
        values.put("enviroment", item.getEnvironment());
        values.put("appVertical", item.getAppVertical());
        values.put("appHorizontal", item.getAppHorizontal());
        values.put("iconeMenuapp",item.getIconeMenuapp());
        if( item.getSubMenus() != null && item.getSubMenus().size() > 0 ){
            ArrayList<DrawerItem> _itemsn = new ArrayList<>();
            for( DrawerItem d : item.getSubMenus() ){
                _itemsn.add(d);
            }
            values.put("submenus", String.valueOf(_itemsn));
        }else{
            values.put("submenus","");
        }
        long insertId = this.database.insert("draweritem", null, values);
        return  item;
    }

    /**
     * Reads the 19 columns of SELECT * by position. It then loads children by querying rows whose
     * parentId is this item's id and building each one through this same method, so a whole
     * subtree is read recursively. An item with no children gets null submenus rather than an
     * empty list.
     */
    private DrawerItem cursorToDrawerItem(Cursor cursor) {
        DrawerItem drawerItem = new DrawerItem();
        drawerItem.setId(cursor.getInt(0));
        drawerItem.setName(cursor.getString(1));
        drawerItem.setOrder(cursor.getInt(2));
        drawerItem.setParentId(cursor.getInt(3));
        drawerItem.setDescription(cursor.getString(4));
        drawerItem.setType(cursor.getString(5));
        drawerItem.setProductId(cursor.getInt(6));
        drawerItem.setActive(cursor.getString(7));
        drawerItem.setLanguageId(cursor.getInt(8));
        drawerItem.setLayoutId(cursor.getInt(9));
        drawerItem.setPageUrl(cursor.getString(10));
        drawerItem.setColor(cursor.getString(11));
        drawerItem.setBgcolor(cursor.getString(12));
        drawerItem.setIconcolor(cursor.getString(13));
        drawerItem.setEnvironment(cursor.getString(14));
        drawerItem.setAppVertical(cursor.getString(15));
        drawerItem.setAppHorizontal(cursor.getString(16));
        drawerItem.setIconeMenuapp(cursor.getString(17));
        if(cursor.getString(18)!=null || cursor.getString(18)!= "") {
            String selectItens = "SELECT * FROM draweritem WHERE parentId = ?";
            Cursor cursorItens = this.database.rawQuery(selectItens, new String[]{ String.valueOf(cursor.getInt(0)) } );
            int countSubitens= cursorItens.getCount();
            if( countSubitens > 0 ){
                ArrayList<DrawerItem> drawerItems = new ArrayList<>();
                for( int i=0; i< countSubitens; i++){
                    cursorItens.moveToPosition(i);
                    DrawerItem item = cursorToDrawerItem(cursorItens);
                    drawerItems.add(item);
                }
                drawerItem.setSubMenus(drawerItems);
                closeCursor(cursorItens);
            }else{
                drawerItem.setSubMenus(null);
                closeCursor(cursorItens);
            }
        }
        return drawerItem;
    }

    /**
     * Returns only top-level rows (parentId 0), each already carrying its subtree from
     * cursorToDrawerItem. Child rows are therefore built twice: once as rows of this loop and
     * again under their parents.
     */
    public ArrayList<DrawerItem> getAllDrawerItems(){
        ArrayList<DrawerItem> drawerItems = new ArrayList<>();
        String selectNoticias = "SELECT * FROM draweritem";
        Cursor cursor = this.database.rawQuery(selectNoticias, null);
        try {
            cursor.moveToFirst();
            if( cursor.getCount() > 0 ){
                do {
                    DrawerItem drawerItem = cursorToDrawerItem(cursor);
                    if( drawerItem.getParentId() == 0 ){
                        if( drawerItem.getSubMenus() != null ) {
                            ArrayList<DrawerItem> _items2 = new ArrayList<>();
                            for (DrawerItem _drawerItem : drawerItem.getSubMenus()) {
                                _items2.add(_drawerItem);
                            }
                            drawerItem.setSubMenus(_items2);
                            drawerItems.add(drawerItem);
                        }else{
                            drawerItems.add(drawerItem);
                        }
                    }
                } while (cursor.moveToNext());
            }
        } finally {
            closeCursor(cursor);
        }
        return drawerItems;
    }

    /**
     * Returns the item with its subtree, or null when the id is absent.
     */
    public DrawerItem getDrawerItem(int idItem) {
        String selectDrawerItem = "SELECT * FROM draweritem where id = " + idItem ;
        Cursor cursor = this.database.rawQuery(selectDrawerItem, null );
        try {
            cursor.moveToFirst();
            if( cursor.getCount() > 0){
                DrawerItem drawerItem = cursorToDrawerItem(cursor);
                return drawerItem;
            }
        } finally {
            closeCursor(cursor);
        }
        return null;
    }

    /**
     * Empties the user table before inserting, so afterwards it holds at most this one row, which
     * is read back by id. A failure after the delete returns null and leaves the table empty.
     */
    public User createUser(User user){
        this.database.execSQL("delete from user");
        try {
            ContentValues values = new ContentValues();
            values.put("id", user.getId());
            values.put("name", user.getName());
            values.put("email", user.getEmail());
            values.put("token", user.getToken());
            values.put("lastLogin", user.getLastLogin());
            values.put("type", user.getType());
            values.put("avatar", user.getAvatar());
            values.put("status", user.getStatus());

            long insertId = this.database.insert("user", null, values);
            Cursor cursor = this.database.query("user", this.allColumnsUser, " id = " + user.getId(), null, null, null, null);
            try {
                cursor.moveToFirst();
                return cursorToUser(cursor);
            } finally {
                closeCursor(cursor);
            }
        }catch ( Exception e ){
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Returns the first row of the user table, or null.
     */
    public User getUser(){
        User user = null;
        String selectUser = "SELECT * FROM user";
        Cursor cursor = this.database.rawQuery(selectUser, new String[] {  });
        try {
            cursor.moveToFirst();
            if( cursor.getCount() > 0 ){
                user = cursorToUser(cursor);
            }
        } finally {
            closeCursor(cursor);
        }
        return user;
    }

    /**
     * Returns every row of the user table, in table order.
     */
    public ArrayList<User> getAllUser(){
        ArrayList<User> users = new ArrayList();
        String selectUser = "SELECT * FROM user";
        Cursor cursor = this.database.rawQuery(selectUser, new String[] {  });
        try {
            cursor.moveToFirst();
            if( cursor.getCount() > 0 ) {
                do {
                        User u = cursorToUser(cursor);
                        users.add( u );
                } while ( cursor.moveToNext());
            }
        } finally {
            closeCursor(cursor);
        }
        return users;
    }

    public boolean doesUserExists( String name ){
        new ArrayList<>();
        String selectNoticias = "select count (*) from user where name = ?";
        SQLiteStatement sqLiteStatement = this.database.compileStatement(selectNoticias);
        try {
            sqLiteStatement.bindString(1,name);
            if(sqLiteStatement.simpleQueryForLong()>0) return true;
            return false;
        } finally {
            sqLiteStatement.close();
        }
    }

    /**
     * Replaces any label with the same name by deleting it first, then inserts and reads back by
     * id; a failure returns null.
     */
    public Labels saveLabel(Labels label){
        Log.d("DATABASE", "savelabel: "+label.toString());
        if( doesLabelExists( label.getName() ) ){
            String[] selectionArgs = { String.valueOf(label.getName()) };
            int ret = this.database.delete("labels", "name = ?", selectionArgs );
            Log.d("REPOSITORY", "label "+label.toString()+" already exists");
        }
        try {
            ContentValues values = new ContentValues();
            values.put("id", label.getId());
            values.put("name", label.getName());
            values.put("value", label.getValue());
            long insertId = this.database.insert("labels", null, values);
            Cursor cursor = this.database.query("labels", this.allColumnsLabel, " id = " + label.getId(), null, null, null, null);
            try {
                cursor.moveToFirst();
                return cursorToLabel(cursor);
            } finally {
                closeCursor(cursor);
            }
        }catch ( Exception e ){
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Returns only the first stored label, or null.
     */
    public Labels getLabel(){
        Labels label = null;
        String selectLabel = "SELECT * FROM labels";
        Cursor cursor = this.database.rawQuery(selectLabel, new String[] {  });
        try {
            cursor.moveToFirst();
            if( cursor.getCount() > 0 ){
                label = cursorToLabel(cursor);
            }
        } finally {
            closeCursor(cursor);
        }
        return label;
    }

    public ArrayList<Labels> getAllLabels(){
        ArrayList<Labels> labels = new ArrayList();
        String selectLabel = "SELECT * FROM labels";
        Cursor cursor = this.database.rawQuery(selectLabel, new String[] {  });
        try {
            cursor.moveToFirst();
            if( cursor.getCount() > 0 ) {
                do {
                    Labels label1 = cursorToLabel(cursor);
                    labels.add(label1);
                } while (cursor.moveToNext());
            }
        } finally {
            closeCursor(cursor);
        }
        return labels;
    }

    private Labels cursorToLabel(Cursor cursor){
        Labels label = new Labels();
        label.setId( cursor.getInt(0) );
        label.setName( cursor.getString(1) );
        label.setValue( cursor.getString(2) );
        return label;
    }

    public boolean doesLabelExists( String name ){
        String selectNoticias = "select count (*) from labels where name = ?";
        SQLiteStatement sqLiteStatement = this.database.compileStatement(selectNoticias);
        try {
            sqLiteStatement.bindString(1,name);
            if(sqLiteStatement.simpleQueryForLong()>0) return true;
            return false;
        } finally {
            sqLiteStatement.close();
        }
    }



    /*FAVORITES*/

    /**
     * Page -1 marks the whole edition. A missing cd is kept as an empty one.
     */
    public void insertFavorite(String cd, String ed, int page, String imageUrl, long date, String title) {
        ContentValues values = new ContentValues();
        values.put("cd", cd == null ? "" : cd);
        values.put("ed", ed);
        values.put("page", page);
        values.put("image_url", imageUrl);
        values.put("date", date);
        values.put("title", title);
        this.database.insert("favorites", null, values);
    }

    public boolean isFavorite(String cd, String ed) {
        return isFavorite(cd, ed, -1);
    }

    /**
     * cd goes from null to empty exactly as in insertFavorite, so a favourite saved without a cd
     * can still be found.
     */
    public boolean isFavorite(String cd, String ed, int page) {
        Cursor cursor = this.database.query("favorites", new String[]{"id"}, "cd = ? and ed = ? and page = ?", new String[]{cd == null ? "" : cd, ed, String.valueOf(page)}, null, null, null);
        try {
            return cursor.getCount() > 0;
        } finally {
            cursor.close();
        }
    }

    public void deleteFavorite(String cd, String ed) {
        deleteFavorite(cd, ed, -1);
    }

    /**
     * Uses the same null-to-empty mapping for cd, so it removes exactly the rows isFavorite would
     * find.
     */
    public void deleteFavorite(String cd, String ed, int page) {
        this.database.delete("favorites", "cd = ? and ed = ? and page = ?", new String[]{cd == null ? "" : cd, ed, String.valueOf(page)});
    }

    /**
     * The favourite editions, or with false the favourite pages, newest first.
     */
    public ArrayList<Favorite> getFavorites(boolean editions) {
        ArrayList<Favorite> list = new ArrayList<>();
        // Rows with page -1 are the edition favourites; any other page value marks a page
        // favourite.
        Cursor cursor = this.database.query("favorites", new String[]{"cd", "ed", "page", "image_url", "date", "title"}, editions ? "page = -1" : "page <> -1", null, null, null, "id desc");
        try {
            while (cursor.moveToNext()) {
                Favorite favorite = new Favorite();
                favorite.setCd(cursor.getString(0));
                favorite.setEd(cursor.getString(1));
                favorite.setPage(cursor.getInt(2));
                favorite.setImageUrl(cursor.getString(3));
                favorite.setDate(cursor.getLong(4));
                favorite.setTitle(cursor.getString(5));
                list.add(favorite);
            }
        } finally {
            cursor.close();
        }
        return list;
    }

    /**
     * Empties every table; the next refresh fills the catalogue again.
     */
    public void resetDatabase() {
        // Skips SQLite's internal sqlite_ tables and Android's android_metadata, and deletes rows
        // only, so the schema and its version stay as they are.
        Cursor cursor = this.database.rawQuery("select name from sqlite_master where type = 'table' and name not like 'sqlite_%' and name <> 'android_metadata'", null);
        try {
            while (cursor.moveToNext()) {
                this.database.delete(cursor.getString(0), null, null);
            }
        } finally {
            cursor.close();
        }
    }
}
