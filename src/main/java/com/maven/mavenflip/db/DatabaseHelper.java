/*
 * Defines the SQLite schema of the app's local store and moves older stored databases forward to
 * it. SQLiteOpenHelper compares the stored version with DATABASE_VERSION. It calls onCreate for a
 * new file, onUpgrade for an older one, and onOpen on each open. onCreate builds every table at
 * the latest layout in one pass. onUpgrade replays numbered steps from the stored version upward,
 * so both paths must end at the same columns. Table-name constants and the SQL strings share one
 * set of table names.
 */
package com.maven.mavenflip.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

/**
 * Opening a database through this helper decides the path. A missing file gets onCreate, a lower
 * stored version gets onUpgrade, and either way onOpen then runs.
 */
public class DatabaseHelper extends SQLiteOpenHelper {

	/**
	 * Raising this value above the stored version makes SQLiteOpenHelper call onUpgrade. A
	 * database at 39 moves to 40 with no statements run; 41 adds the favorites table and the
	 * issues' especial column.
	 */
	private static final int DATABASE_VERSION = 41;
    /**
     * The file name inside the app's database directory; a different name opens a separate, empty
     * database rather than renaming the existing one.
     */
    private static final String DATABASE_NAME = "MavenFlip.db";

    /**
     * These names match the table names written literally in the SQL strings below; only
     * CREATE_BANNERS builds its name from its constant, so renaming a table means changing both
     * the constant and its statements.
     */
    public static final String TABLE_NEWS_THUMB = "newsthumb";
    public static final String TABLE_NEWS = "news";
    public static final String TABLE_PUBLISHS = "publishs";
    public static final String TABLE_ISSUES = "issues";
    public static final String TABLE_ISSUE_CATEGORY = "issue_category";
    public static final String TABLE_RECURSIVE_CATEGORIES = "recursivecategories";
    public static final String TABLE_PAGES = "pages";
    public static final String TABLE_CATEGORIES = "categories";
    public static final String TABLE_POSTITS = "postits";
    public static final String TABLE_LINKS = "links";
    public static final String TABLE_INDEXS = "indexs";
    public static final String TABLE_GALLERIES = "galleries";
    public static final String TABLE_PICS = "pics";
    public static final String TABLE_VIDEOS = "videos";
    public static final String TABLE_SOUNDS = "sounds";
    public static final String TABLE_CONFIGS = "configs";
    public static final String TABLE_BANNERS = "banners";
    public static final String TABLE_TEXT_ITENS = "textitens";
    public static final String TABLE_DRAWER_ITEM = "draweritem";
    public static final String TABLE_LABELS = "labels";
    public static final String TABLE_USER = "user";
    public static final String TABLE_FAVORITES = "favorites";

    private static final String CREATE_INDEXS = " create table indexs ( id integer primary key autoincrement,  title text,   pageid integer , number_page integer , id_issue integer ); ";
    /**
     * The ON DELETE CASCADE clauses here and in the other page-item tables remove rows when their
     * page row is deleted, but only while foreign keys are switched on, which onOpen does.
     */
    private static final String CREATE_GALLERIES = " create table galleries ( id integer primary key autoincrement,  title text ,  x int,  y int,   width int,  height int,   id_page int, icon text, FOREIGN KEY(id_page) REFERENCES pages(id) ON DELETE CASCADE ); ";
    private static final String CREATE_PICS = " create table pics ( id integer primary key autoincrement,  title text ,  href text,  id_gallery int, FOREIGN KEY(id_gallery) REFERENCES galleries(id) ON DELETE CASCADE ); ";
    /**
     * Unlike galleries, sounds, videos and postits, links declares no foreign key to pages, so its
     * rows stay when a page is deleted.
     */
    private static final String CREATE_LINKS = " create table links ( id integer primary key autoincrement,  x int ,  y int,  width int,  height int, href text, id_page integer, type text, icon text ); ";
    private static final String CREATE_POSTITS = " create table postits ( id integer primary key autoincrement,  text text ,  x float,  y float,  width float,  height float,   id_page int, postid text, FOREIGN KEY(id_page) REFERENCES pages(id) ON DELETE CASCADE ); ";
    private static final String CREATE_TEXT_ITENS = " create table textitens ( id integer primary key autoincrement,  x int ,  y int,  width int,  height int, px int ,  py int,  pagew int,  pageh int, id_page int, text text , FOREIGN KEY(id_page) REFERENCES pages(id) ON DELETE CASCADE ); ";
    private static final String CREATE_SOUNDS = " create table sounds ( id integer primary key autoincrement,  x int ,  y int,  width int,   height int, href text, id_page int, icon text, FOREIGN KEY(id_page) REFERENCES pages(id) ON DELETE CASCADE ); ";
    private static final String CREATE_VIDEOS = " create table videos ( id integer primary key autoincrement,  x int ,  y int,  width int,   height int, href text, id_page int,  label text,  online int, icon text, FOREIGN KEY(id_page) REFERENCES pages(id) ON DELETE CASCADE ); ";
    private static final String CREATE_CATEGORIES = " create table categories ( id integer primary key autoincrement,  id_cat int,  title text ,  image text,  thumb text, title_en text, title_es text ); ";
    private static final String CREATE_CONFIGS = " create table configs ( id integer primary key autoincrement,  key text ,  value text ); ";
    private static final String CREATE_BANNERS = " create table " + TABLE_BANNERS + " ( id integer primary key autoincrement, " +
    											 " width int, " +
    											 " height int, " +
    											 "  link text, " +
    											 "  type text, " +
    											 "  src text, " +
    											 "  media text, " +
    											 "  place text, " +
    											 "  html text, " +
    											 "  id_page int, " +
    											 "  id_publish int, " +
    											 "  id_issue int ); ";
    /**
     * The id is INTEGER PRIMARY KEY without autoincrement, so it aliases the rowid and rows keep
     * the ids written into them.
     */
    private static final String CREATE_NEWS_THUMB = " create table newsthumb ( active text," +
    												"  path_thumb text," +
    												"  id integer primary key," +
    												"   creation_date text," +
    												"   path_media text," +
    												"   type_path text," +
    												"   bytes integer," +
    												"   copyright text," +
    												"   type_media text," +
    												"   content_type text," +
    												"   name text ); ";

    /**
     * Every issues column added by the ALTER_ISSUES steps is already listed here, except especial,
     * which onCreate adds right after this statement.
     */
    private static final String CREATE_ISSUES = " create table issues ( id integer primary key autoincrement,  ed text ,  number text,  title text,  periodicity text ,  date long,   preview text,   cover text, " +
    		"idMaven text, acesso text, id_publish integer, download_status integer,  "+
    		" download_max integer, download_actual integer, datadesc text,  datatxt text, " +
    		"searchtxt text, linkshare text, metatags text, description text, " +
    		"categorias text, " +
    		"  price text, priceplay text, buy integer, " +
    		" favority int, " +
    		" lastreadpage int, " +
    		" dataUpdate long,  " +
    		" dataDownload long,  " +
    		" adMagSmart text, " +
    		" sku text, " +
    		" auto int, " +
    		" bytes long " +
    		");" +
    		"  CREATE INDEX I_ISSUES_BY_PUBLISH on issues ( id_publish ); ";
    /**
     * Each ALTER constant adds one column to an existing table and is run only from the version
     * block of onUpgrade that introduced it, or from onCreate for especial.
     */
    private static final String ALTER_ISSUES = " alter table issues add lastreadpage int; ";
    private static final String ALTER_ISSUES2 = " alter table issues add dataUpdate long; ";
    private static final String ALTER_ISSUES3 = " alter table issues add dataDownload long; ";
    private static final String ALTER_ISSUES4 = " alter table issues add auto int; ";
    private static final String ALTER_ISSUES5 = " alter table issues add bytes long; ";
    private static final String ALTER_ISSUES6 = " alter table issues add especial text; ";

    private static final String CREATE_PUBLISHS = "create table publishs" +
    										   " ( id integer primary key autoincrement, " +
    										   " cd text , " +
    										   " title text , " +
    										   " cover text, " +
    										   "  customer text , " +
    										   "searchtxt text, " +
    										   "type text, " +
    										   "category int, " +
    										   "periodicity text, prefix text, about text, backgroundportrait text, backgroundlandscape text,  lojaprodutourl text " +
    										   ");";

    /**
     * Neither labels nor user declares a primary key, so duplicate ids are accepted.
     */
    private static final String CREATE_LABELS = " create table labels( id text, name text, value text);  ";
    private static final String CREATE_USER = " create table user ( id text, name text, email text, token text, lastLogin text, type text, avatar text, status text);  ";
    /**
     * Favourite editions (page -1) and pages of the neoflip readers.
     */
    private static final String CREATE_FAVORITES = " create table favorites ( id integer primary key autoincrement, cd text, ed text, page int, image_url text, date long, title text ); ";

    /**
     * The id is declared "int primary key", which in SQLite is a plain unique key and not a rowid
     * alias. Deleting a newsthumb row removes every news row whose thumb points to it.
     */
    private static final String CREATE_NEWS = " create table news ( importance integer," +
    												"  summary text," +
    												"  publication_date text," +
    												"   id int primary key," +
    												"   color text," +
    												"   title text," +
    												"   hook text," +
    												"   thumb int," +
    												"   url text," +
    												"   category text," +
    												"   comments_count text," +
    												"   favorite int," +
    												"  is_read int," +
													"  timestamp int," +
													" categoryId long," +
													"   bgcolor text," +
													"   videoCapa text," +
													"   caption text," +
													"   publicationDateLabel text," +
													" bloqueioPaywall text," +
													" permiteComentarios text," +
													" permiteCompartilhar text," +
													" type text," +
													" videoCapaAutoPlay text," +
													" html text," +
    												" FOREIGN KEY(thumb) REFERENCES newsthumb(id) ON DELETE CASCADE ); ";
    /**
     * No key or constraint is declared, so the same menu id may appear in several rows.
     */
    private static final String CREATE_DRAWER_ITEM = " create table draweritem ( id int," +
					    												"  name text," +
					    												"  menuorder int," +
					    												"   parentId int," +
					    												"   description text," +
					    												"   type text," +
					    												"   productId int," +
					    												"   active text," +
					    												"   languageId int," +
					    												"   layoutId int," +
					    												"   pageUrl text," +
					    												"   color text," +
					    												"   bgcolor text," +
					    												"   iconcolor text," +
					    												"   enviroment text," +
					    												"   appVertical text," +
					    												"   appHorizontal text," +
					    												"   iconeMenuapp text," +
					    												"   subMenus text); ";



    /**
     * The image, thumb and text download flags are per-page columns; the index on id_issue lets
     * page lookups by issue avoid a full table scan.
     */
    private static final String CREATE_PAGES = " create table pages ( id integer primary key autoincrement,  ed text ," +
    		"  image text ," +
    		"  thumb text, " +
    		"  width integer, " +
    		"  height integer , " +
    		"pageid integer , " +
    		"download integer," +
    		" download_thumb integer, " +
    		"id_issue integer, " +
    		"number int, " +
    		"texturl text, " +
    		"xmlurl text, " +
    		"html text, " +
    		"type text, " +
    		"favority int, " +
    		"textContent text, " +
    		"download_text text, " +
    		"pdf text, " +
    		"svg text " +
    		"); " +
    		" CREATE INDEX I_PAGES_BY_ISSUES on pages ( id_issue ); ";

    /**
     * Holds only category ids; issue_category rows reference it, so deleting an id here cascades
     * to its issue links.
     */
    private static final String CREATE_RECURSIVE_CATEGORIES = " create table recursivecategories ( id_cat integer primary key ); ";
    /**
     * The composite primary key allows each category and issue pair to be stored just once.
     */
    private static final String CREATE_ISSUE_CATEGORY = " create table issue_category ( id_cat integer, id_issue integer," +
    		" FOREIGN KEY(id_cat) REFERENCES recursivecategories (" + "id_cat) ON DELETE CASCADE" +
    		", PRIMARY KEY (" + "id_cat, id_issue)" + " );";
    
    /**
     * These four statements index the id_page column of links, galleries, sounds and videos; the
     * next two index the sku and ed columns of issues.
     */
    private static final String CREATE_INDEXS_BY_SKU = " CREATE INDEX I_LINKS_BY_IDPAGE on links ( id_page ); ";
    private static final String CREATE_GALLERIES_BY_SKU = " CREATE INDEX I_GAL_BY_ED on galleries ( id_page ); ";
    private static final String CREATE_SOUND_BY_SKU = " CREATE INDEX I_SOUNDS_BY_ED on sounds ( id_page ); ";
    private static final String CREATE_VIDEOS_BY_SKU = " CREATE INDEX I_VIDEOS_BY_SKU on videos ( id_page ); ";
    private static final String CREATE_ISSUES_BY_SKU = " CREATE INDEX I_ISSUES_BY_SKU on issues ( sku ); ";
    private static final String CREATE_ISSUES_BY_ED = " CREATE INDEX I_ISSUES_BY_ED on issues ( ed ); ";

    private static final String ALTER_SKU = " alter table issues add sku string; ";

    private static final String ALTER_POSTIT_POSTID = " alter table postits add postid string; ";

    private static final String ALTER_VIDEOS = " alter table videos add label text; ";
    private static final String ALTER_VIDEOS2 = " alter table videos add online int; ";
    private static final String ALTER_VIDEOS3 = " alter table videos add icon text; ";
    private static final String ALTER_SOUND = " alter table sounds add icon text; ";
    private static final String ALTER_GALLERIES = " alter table galleries add icon text; ";
    private static final String ALTER_PAGES = " alter table pages add  html text; ";
    private static final String ALTER_PAGES3 = " alter table pages add type text; ";
    private static final String ALTER_CAT = " alter table categories add title_en text; ";
    private static final String ALTER_CAT2 = " alter table categories add title_es text; ";
    private static final String ALTER_FAV = " alter table issues add favority int; ";
    private static final String ALTER_FAVP = " alter table pages add favority int; ";
    private static final String ALTER_PAGE2 = " alter table pages add textContent text; ";
    private static final String ALTER_PAGE3 = " alter table pages add download_text text; ";
    private static final String ALTER_PUBLISH = " alter table publishs add prefix text; ";
    private static final String ALTER_PUBLISH2 = " alter table publishs add about text; ";
    private static final String ALTER_PUBLISH3 = " alter table publishs add backgroundportrait text; ";
    private static final String ALTER_LOJA_URL = " alter table publishs add lojaprodutourl string; ";
    private static final String ALTER_PUBLISH4 = " alter table publishs add backgroundlandscape text; ";
    private static final String ALTER_ISSUES_CATEGORIES = " alter table issues add categorias text; ";

    /**
     * Remaps stored download_status values for databases older than version 22: status 1 becomes
     * 10 and status 2 becomes 30, other values stay as they are.
     */
    private static final String UPDATE_DOWNLOADS = " update issues set download_status = 10 where download_status = 1";
    private static final String UPDATE_DOWNLOADS2 = " update issues set download_status = 30 where download_status = 2";
    private static final String ALTER_ADMAG = "alter table issues add adMagSmart string;";
    private static final String ALTER_PAGE_PDF = " alter table pages add pdf text; ";
    private static final String ALTER_PAGE_SVG = " alter table pages add svg text; ";
    private static final String ALTER_NEWS = " alter table news add  is_read int; ";
    private static final String ALTER_NEWS2 = " alter table news add  timestamp int; ";
    private static final String ALTER_NEWS3 = " alter table news add  categoryId long; ";
    private static final String ALTER_NEWS4 = " alter table news add  bgcolor text; ";
    private static final String ALTER_NEWS5 = " alter table news add  videoCapa text; ";
    private static final String ALTER_NEWS6 = " alter table news add  caption text; ";
    private static final String ALTER_NEWS7 = " alter table news add  publicationDateLabel text; ";
    private static final String ALTER_NEWS8 = " alter table news add  bloqueioPaywall text; ";
    private static final String ALTER_NEWS9 = " alter table news add  permiteComentarios text; ";
    private static final String ALTER_NEWS10 = " alter table news add  permiteCompartilhar text; ";
    private static final String ALTER_NEWS11 = " alter table news add  type text; ";
    private static final String ALTER_NEWS12 = " alter table news add  videoCapaAutoPlay text; ";
    private static final String ALTER_NEWS13 = " alter table news add  html text; ";


    /**
     * A null cursor factory makes SQLiteOpenHelper use its default cursors; nothing is opened
     * until a database is first requested.
     */
    public DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Runs only when no database file exists yet, so a fresh install gets the full current schema
     * here and onUpgrade never runs for it.
     */
    @Override
    public void onCreate(SQLiteDatabase database) {
        // All statements share one try block, so the first failure skips every statement after it
        // and the helper still records the database at the new version.
        try {

        	database.execSQL(CREATE_PUBLISHS);

        	database.execSQL(CREATE_ISSUES);
        	// CREATE_ISSUES has no especial column, so it is added here to match what upgraded
        	// databases get from version 41.
        	database.execSQL(ALTER_ISSUES6);

        	database.execSQL(CREATE_PAGES);

        	database.execSQL(CREATE_LINKS);

        	database.execSQL(CREATE_INDEXS);
        	
        	database.execSQL(CREATE_GALLERIES);

        	database.execSQL(CREATE_PICS);

        	database.execSQL(CREATE_VIDEOS);

        	database.execSQL(CREATE_SOUNDS);

        	database.execSQL(CREATE_CONFIGS);

        	database.execSQL(CREATE_CATEGORIES);

        	database.execSQL(CREATE_POSTITS);

        	database.execSQL(CREATE_BANNERS);
        	
        	database.execSQL(CREATE_TEXT_ITENS);

            database.execSQL(CREATE_RECURSIVE_CATEGORIES);

            database.execSQL(CREATE_ISSUE_CATEGORY);
        	
        	// news refers to newsthumb, which is created on the next line; SQLite accepts a
        	// foreign key to a table that does not exist yet.
        	database.execSQL(CREATE_NEWS);

        	database.execSQL(CREATE_NEWS_THUMB);

            database.execSQL(CREATE_DRAWER_ITEM);

            database.execSQL(CREATE_LABELS);
            database.execSQL(CREATE_USER);
            // Any table added in a later version must also be created here, or new installs will
            // lack it while upgraded ones have it.
            database.execSQL(CREATE_FAVORITES);

        } catch (Exception e) {
            e.printStackTrace(System.out);
        }

    }

    /**
     * Logs the statement at debug level, runs it, and prints any failure instead of throwing. A
     * failed step in onUpgrade therefore does not stop the steps after it.
     */
    public void execSQL(SQLiteDatabase database, String sql){
    	try{
    		android.util.Log.d(DatabaseHelper.class.getName(), "Executing " + sql);
    		database.execSQL(sql);
    	}catch (Exception e) {
			e.printStackTrace(System.out);
		}
    }
    
    /**
     * Each block brings the schema from one version to the next and is guarded by oldVersion, so
     * every block above the stored version runs in ascending order. For example, a stored version
     * of 36 runs the blocks for 37, 39 and 41. newVersion is used only in the log line.
     */
    @Override
    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
    android.util.Log.w(DatabaseHelper.class.getName(), "Upgrading database from version "
        + oldVersion + " to " + newVersion + ", which will destroy all old data");

	// The blocks must stay in version order, because later ALTER steps expect the tables created
	// by earlier blocks, for example ALTER_VIDEOS at 8 needs the videos table from 5.
	if (oldVersion < 2) {
        execSQL(database, CREATE_LINKS);
	}

	if (oldVersion < 3) {
	    execSQL(database, CREATE_INDEXS);
	}

	if (oldVersion < 4) {
        execSQL(database, CREATE_GALLERIES);
        execSQL(database, CREATE_PICS);
	}

	if (oldVersion < 5) {
        execSQL(database, CREATE_VIDEOS);
	}

	if (oldVersion < 6) {
        execSQL(database, CREATE_SOUNDS);
        execSQL(database, CREATE_CONFIGS);
	}

	if (oldVersion < 7) {
        execSQL(database, CREATE_CATEGORIES);
        execSQL(database, CREATE_POSTITS);
        execSQL(database, CREATE_BANNERS);
	}

	if (oldVersion < 8) {
        execSQL(database, ALTER_PAGES);
        execSQL(database, ALTER_VIDEOS);
	}

	if (oldVersion < 9) {
        execSQL(database, ALTER_FAV);
	}

	if (oldVersion < 10) {
        execSQL(database, ALTER_FAVP);
	}

	if (oldVersion < 11) {
        execSQL(database, CREATE_TEXT_ITENS);
        execSQL(database, ALTER_PAGE2);
	}

	if (oldVersion < 12) {
        execSQL(database, ALTER_PUBLISH);
	}

	if (oldVersion < 13) {
        execSQL(database, ALTER_PUBLISH2);
	}

	if (oldVersion < 14) {
        execSQL(database, ALTER_PAGES3);
        execSQL(database, ALTER_VIDEOS2);
	}

	if (oldVersion < 15) {
        execSQL(database, ALTER_ISSUES);
	}

	if (oldVersion < 16) {
        execSQL(database, ALTER_PAGE3);
	}

	if (oldVersion < 17) {
        execSQL(database, ALTER_CAT);
        execSQL(database, ALTER_CAT2);
	}

	if (oldVersion < 18) {
        execSQL(database, ALTER_PUBLISH3);
        execSQL(database, ALTER_PUBLISH4);

        execSQL(database, ALTER_VIDEOS3);
        execSQL(database, ALTER_SOUND);
        execSQL(database, ALTER_GALLERIES);
	}

	if (oldVersion < 19) {
        execSQL(database, ALTER_SKU);
	}

	if (oldVersion < 20) {
        execSQL(database, CREATE_ISSUES_BY_SKU);
        execSQL(database, CREATE_ISSUES_BY_ED);
	}

	if (oldVersion < 21) {
        execSQL(database, CREATE_INDEXS_BY_SKU);
        execSQL(database, CREATE_GALLERIES_BY_SKU);
        execSQL(database, CREATE_VIDEOS_BY_SKU);
        execSQL(database, CREATE_SOUND_BY_SKU);
	}

	// Placed at version 22 so the remap happens once, on the first upgrade past 21; later opens
	// never reach this block again.
	if (oldVersion < 22) {
        execSQL(database, UPDATE_DOWNLOADS);
        execSQL(database, UPDATE_DOWNLOADS2);
	}

	if (oldVersion < 23) {
        execSQL(database, ALTER_POSTIT_POSTID);
	}

	if (oldVersion < 24) {
        execSQL(database, ALTER_LOJA_URL);
	}

	if (oldVersion < 25) {
        execSQL(database, ALTER_ISSUES2);
        execSQL(database, ALTER_ISSUES3);
	}

	if (oldVersion < 26) {
        execSQL(database, ALTER_PAGE_PDF);
        execSQL(database, ALTER_PAGE_SVG);
	}

	if (oldVersion < 27) {
        execSQL(database, ALTER_ADMAG);
	}

	if (oldVersion < 28) {
        execSQL(database, CREATE_RECURSIVE_CATEGORIES);
        execSQL(database, CREATE_ISSUE_CATEGORY);
        execSQL(database, ALTER_ISSUES_CATEGORIES);
	}

	if (oldVersion < 29) {
        execSQL(database, ALTER_ISSUES4);
	}

	if (oldVersion < 30) {
        execSQL(database, ALTER_ISSUES5);
	}

	if (oldVersion < 31) {
        execSQL(database, ALTER_NEWS);
	}

	if (oldVersion < 32) {
        execSQL(database, CREATE_DRAWER_ITEM);
        execSQL(database, ALTER_NEWS2);
    }
    
	// A database below 33 runs both this block and the next, so CREATE_USER is issued twice;
	// execSQL prints the second failure and continues with news and newsthumb.
	if (oldVersion < 33) {
        execSQL(database, CREATE_USER);
	}

	// Databases at exactly 33 reach only this block, which is why CREATE_USER appears here as
	// well.
	if (oldVersion < 34) {
        execSQL(database, CREATE_USER);
        execSQL(database, CREATE_NEWS);
        execSQL(database, CREATE_NEWS_THUMB);
	}

	if (oldVersion < 35) {
        execSQL(database, CREATE_LABELS);
	}

	if (oldVersion < 36) {
        execSQL(database, ALTER_NEWS3);
	}

	// A database below 36 already ran ALTER_NEWS3 in the previous block, so the repeat here prints
	// an error through execSQL while the other seven columns are still added.
	if (oldVersion < 37) {
        execSQL(database, ALTER_NEWS3);
        execSQL(database, ALTER_NEWS4);
        execSQL(database, ALTER_NEWS5);
        execSQL(database, ALTER_NEWS6);
        execSQL(database, ALTER_NEWS7);
        execSQL(database, ALTER_NEWS8);
        execSQL(database, ALTER_NEWS9);
        execSQL(database, ALTER_NEWS10);
	}

	// No block is guarded by 38, so databases stored at 37 or 38 both run these three news column
	// additions.
	if (oldVersion < 39) {

        execSQL(database, ALTER_NEWS11);
        execSQL(database, ALTER_NEWS12);
        execSQL(database, ALTER_NEWS13);

    }

	// New schema steps go after this block, guarded by the raised DATABASE_VERSION, with the same
	// change added to onCreate.
	if (oldVersion < 41) {
        execSQL(database, CREATE_FAVORITES);
        execSQL(database, ALTER_ISSUES6);
	}

    }
    
    
    /**
     * Runs after onCreate or onUpgrade and on every later open, because SQLite keeps the foreign
     * key setting per connection rather than in the file.
     */
    @Override
    public void onOpen(SQLiteDatabase database) {
    	super.onOpen(database);
    	if (!database.isReadOnly()) {
    		// Enable foreign key constraints
    		database.execSQL("PRAGMA foreign_keys=ON;");
    		}

    }

}
