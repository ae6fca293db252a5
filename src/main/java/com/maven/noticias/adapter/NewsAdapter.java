/*
 * Feeds a RecyclerView with News items, giving each one of seven view types based on its type
 * letter, html, cover video and thumbnail, and inflating a layout chosen by that type, the app
 * skin and the search flag. The constructors and addAll build the backing list and drop read items
 * when the "ocultar_lidas" config is "1". The column-limited constructor and the non-top path of
 * addAll also reorder items so a large item (importance 5 or more, worth two columns) is moved
 * after a following small one. onBindViewHolder hands each item to the matching inner holder,
 * which fills text, images, a YouTube view, an ExoPlayer or a WebView. hasSearchResults is shared
 * by holder creation and binding, and ExoPlayer instances are released on rebind and on recycle.
 */
package com.maven.noticias.adapter;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;
import android.text.Spannable;
import android.text.style.BackgroundColorSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;

import br.com.csergipe.R;

import com.bumptech.glide.Glide;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout;
import com.google.android.exoplayer2.ui.SimpleExoPlayerView;
import com.google.android.exoplayer2.upstream.BandwidthMeter;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.TransferListener;
import com.google.android.exoplayer2.util.Util;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.youtube.player.YouTubeStandalonePlayer;
import com.jaedongchicken.ytplayer.YoutubePlayerView;
import com.jaedongchicken.ytplayer.model.PlaybackQuality;
import com.jaedongchicken.ytplayer.model.YTParams;
import com.joooonho.SelectableRoundedImageView;
import com.maven.mavenflip.MavenFlipApp;
import com.maven.mavenflip.db.Repository;
import com.maven.noticias.NewsActivity;
import com.maven.noticias.model.News;
import com.maven.noticias.util.AnalyticsApplication;
import com.maven.noticias.util.ScalableTextView;

import java.util.ArrayList;

public class NewsAdapter extends RecyclerView.Adapter{

    /**
     * Running column counter. The second constructor and addAll advance it once per kept item and
     * wrap it back to 1 once it exceeds the column limit.
     */
    private int countCol = 1;
    private Context context;
    private ArrayList<News> arrNews;
    /**
     * Selects the search-result layouts and query highlighting. Only the first constructor sets it
     * to true; the second leaves it false, and removeSearchResults can only clear it.
     */
    private boolean hasSearchResults;
    /**
     * Write repository taken from the application. It supplies the "ocultar_lidas" config and the
     * read and favorite state of items, and stores favorites.
     */
    private final Repository datasource;
    /**
     * Static, so every adapter shares it; each favorite click replaces it with a freshly fetched
     * default tracker before sending the event.
     */
    public static Tracker tracker;
    /**
     * Set only by the column-limited constructor, so it stays 0 when the first constructor was
     * used; addAll's wrapping and reordering read it.
     */
    private int columnLimit;

    /**
     * These values are what getItemViewType returns and what onCreateViewHolder compares against.
     * Its inner switch also uses the literal 0 for TYPE_IMAGE, so the two must stay equal.
     */
    private int TYPE_IMAGE = 0;
    private int TYPE_NO_IMAGE = 1;
    private int TYPE_VIDEOCAPA_MP4 = 2;
    private int TYPE_VIDEOCAPA_YOUTUBE = 3;
    private int TYPE_BANNER_YT = 4;
    private int TYPE_BANNER_IMAGE = 5;
    private int TYPE_SCRIPT = 6;

    /**
     * Copies the given items into a new list, so the read-item filtering below leaves the caller's
     * list untouched.
     */
    public NewsAdapter(Context context, ArrayList<News> arrNews){
        this.context = context;
        this.arrNews = new ArrayList<News>();
        this.arrNews.addAll(arrNews);

        // Items shown by an adapter built here use the search-result layouts and query
        // highlighting until removeSearchResults is called.
        hasSearchResults = true;
        // The application object must be a MavenFlipApp, otherwise this cast throws a
        // ClassCastException.
        final MavenFlipApp app = (MavenFlipApp) context.getApplicationContext();
        datasource = app.getDatasourceWrite();

        if(datasource.getConfig("ocultar_lidas").equals("1")){
            for (int i = 0; i < this.arrNews.size(); i++) {
                if(datasource.isNewsRead(this.arrNews.get(i).getId())) {
                    // Removing shifts the next item into slot i. For example, if items 2 and 3 are
                    // both read, removing 2 moves 3 to index 2.
                    this.arrNews.remove(i);
                    // Stepping back makes the loop look at index i again, so the shifted item is
                    // checked rather than skipped.
                    --i;
                }
            }
        }
    }

    /**
     * Takes the caller's list itself, not a copy, so the read filter and the reordering below
     * change the caller's list too. hasSearchResults stays false.
     */
    public NewsAdapter(ArrayList<News> arrNews, Context context, int maxColums) {
        this.arrNews = arrNews;
        this.context = context;
        final MavenFlipApp app = (MavenFlipApp) context.getApplicationContext();
        datasource = app.getDatasourceWrite();
        this.columnLimit = maxColums;

        if(datasource.getConfig("ocultar_lidas").equals("1")){
            for (int i = 0; i < this.arrNews.size(); i++) {
                if(datasource.isNewsRead(this.arrNews.get(i).getId())) {
                    this.arrNews.remove(i);
                    --i;
                }
            }
        }


        // Advances countCol once per item, wrapping at maxColums. For example, with maxColums 3
        // and 5 items it goes 2, 3, 4, then wraps to 1 and goes 2, 3, ending at 3.
        for(int i=0; i<arrNews.size(); i++) {
            if (countCol > maxColums) {
                countCol = 1;
            }
            countCol++;
        }

        // reordena para que uma notícia grande não ultrapasse o limite de colunas da linha
        int countTamCol = 0;
        // countTamCol counts the columns used so far in the current row. Worked example with
        // maxColums 2 and importances [1, 6, 1]: at f=1 the count reaches 3, which is over 2. The
        // small item at index 2 is then removed, written into slot 1, and the large item is
        // inserted after it, giving [1, 1, 6]. The count then resets, and the large item starts a
        // new row.
        for(int f=0; f<arrNews.size(); f++) {
            if (arrNews.get(f).getImportance() >= 5) {
                countTamCol = countTamCol + 2;
            } else {
                countTamCol++;
            }

            if (countTamCol > maxColums) {
                News nBack = arrNews.get(f);
                // The search starts at f itself, so a small item at f is swapped with itself. If
                // no small item follows, the list is left as it is.
                for (int k = f; k < arrNews.size(); k++) {
                    if (arrNews.get(k).getImportance() < 5) {
                        News n2 = arrNews.get(k);
                        arrNews.remove(k);
                        arrNews.set(f,n2);
                        arrNews.add(f+1,nBack);
                        break;
                    }
                }
            }

            // Both an exactly full row and an overflowing one reset the count, so the next item is
            // counted as starting a new row.
            if (countTamCol >= maxColums) {
                countTamCol = 0;
            }
        }
    }

    /**
     * Returns the live backing list, not a copy, so changes to it show up in the adapter.
     */
    public ArrayList<News> getArrNews() {
        return arrNews;
    }

    public boolean hasSearchResults(){
        return hasSearchResults;
    }

    /**
     * Only clears the flag. Holders already created keep their search layouts until they are
     * re-created, and later binds stop highlighting.
     */
    public void removeSearchResults() {
        hasSearchResults = false;
    }

    /**
     * Checks run in a fixed order. A "B" item with non-empty html is a script. A "B" item with no
     * html but a youtube.com or youtu.be cover video is a YouTube banner. Any other "B" item with
     * a thumbnail is an image banner. A "B" item matching none of these falls through to the
     * general checks below. For example, a "B" item with html "" and a YouTube cover is not a
     * YouTube banner, because html is empty rather than null, so it becomes TYPE_IMAGE or
     * TYPE_NO_IMAGE.
     */
    @Override
    public int getItemViewType(int position)
    {
        if(arrNews.get(position).getType().equalsIgnoreCase("B")){
            if((arrNews.get(position).getHtml() != null
                    && !arrNews.get(position).getHtml().equalsIgnoreCase("")))
                return TYPE_SCRIPT;
            else if(arrNews.get(position).getVideoCapa() != null
                    && ((arrNews.get(position).getVideoCapa().contains("youtube")) || (arrNews.get(position).getVideoCapa().contains("youtu.be"))) && arrNews.get(position).getHtml() == null) {
                return TYPE_BANNER_YT;
            }else if(arrNews.get(position).getThumb() != null){
                return TYPE_BANNER_IMAGE;
            }
        }
        // Here only the substring "youtube" is tested, unlike the banner branch above, which also
        // accepts "youtu.be". Any other "V" cover goes to the ExoPlayer holder.
        if(arrNews.get(position).getType().equalsIgnoreCase("V")) {
            if(arrNews.get(position).getVideoCapa().contains("youtube")) {
                return TYPE_VIDEOCAPA_YOUTUBE;
            }
            else
                return TYPE_VIDEOCAPA_MP4;
        }
        else if(arrNews.get(position).getThumb() != null){
            return TYPE_IMAGE;
        }
        else{
            return TYPE_NO_IMAGE;
        }

    }

    /**
     * Picks the layout from the view type and getSkin(), then wraps it in the holder class that
     * onBindViewHolder will dispatch on.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        RecyclerView.ViewHolder holder = null;
        View view;

        // Both text-item types share one skin switch that yields three layouts: with image,
        // without image, and search result.
        if(viewType == TYPE_IMAGE || viewType == TYPE_NO_IMAGE){

            //Check Newspaper SKin
            int layout;
            int layoutNewsNoImg;
            int layoutSearchResult;

            switch (getSkin()){
                case "newspaper":
                    layout = R.layout.it_newspaper;
                    layoutNewsNoImg = R.layout.it_newspaper_no_img;
                    layoutSearchResult = R.layout.it_search_result_newspaper;
                    break;
                case "master":
                    layout = R.layout.it_master;
                    layoutNewsNoImg = R.layout.it_master_no_img;
                    layoutSearchResult = R.layout.it_search_result_master;
                    break;
                default:
                    layout = R.layout.it_news;
                    layoutNewsNoImg = R.layout.it_news_no_img;
                    layoutSearchResult = R.layout.it_search_result;
                    break;
            }

            // Outside search mode, the view type picks the layout with or without an image. In
            // search mode both types use the single search-result layout, whether or not the item
            // has a thumbnail.
            if(!hasSearchResults) {

                switch (viewType) {
                    case 0:
                        view = LayoutInflater.from(parent.getContext())
                                .inflate(layout, parent, false);
                        break;

                    default:
                        view = LayoutInflater.from(parent.getContext())
                                .inflate(layoutNewsNoImg, parent, false);
                        break;
                }
            }else{
                view = LayoutInflater.from(parent.getContext())
                        .inflate(layoutSearchResult, parent, false);
            }

            holder = new NewsHolder(view);

        }
        else if(viewType == TYPE_BANNER_YT){

            int layout;
            //Check Newspaper SKin
            switch (getSkin()){
                case "newspaper":
                    layout = R.layout.it_yt_view_newspaper;
                    break;
                case "master":
                    layout = R.layout.it_yt_view_master;
                    break;
                default:
                    layout = R.layout.it_yt_view;
                    break;
            }
            view = LayoutInflater.from(parent.getContext())
                    .inflate(layout, parent, false);
            holder = new YoutubeHolder(view);
        }
        else if(viewType == TYPE_BANNER_IMAGE){

            int layout;
            //Check Newspaper SKin
            switch (getSkin()){
                case "newspaper":
                    layout = R.layout.it_image_banner_view_newspaper;
                    break;
                case "master":
                    layout = R.layout.it_image_banner_view_master;
                    break;
                // An unknown skin falls back to the master banner layout here, unlike the other
                // types, which fall back to the plain layouts.
                default:
                    layout = R.layout.it_image_banner_view_master;
                    break;
            }
            view = LayoutInflater.from(parent.getContext())
                    .inflate(layout, parent, false);
            holder = new ImageHolder(view);

        }
        else if(viewType == TYPE_VIDEOCAPA_MP4){

            int layout;
            //Check Newspaper SKin
            switch (getSkin()){
                case "newspaper":
                    layout = R.layout.it_vc_view_newspaper;
                    break;
                case "master":
                    layout = R.layout.it_vc_view_master;
                    break;
                default:
                    layout = R.layout.it_vc_view;
                    break;
            }
            view = LayoutInflater.from(parent.getContext())
                    .inflate(layout, parent, false);
            holder = new VideoCapaHolder(view);
        }
        else if(viewType == TYPE_VIDEOCAPA_YOUTUBE){
            // YouTube cover videos reuse YoutubeHolder, the same holder as YouTube banners, with
            // one layout for every skin.
            view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.it_vc_youtube_master, parent, false);
            holder = new YoutubeHolder(view);
        }
        else if(viewType == TYPE_SCRIPT){
            view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.it_html_view_master, parent, false);
            holder = new HtmlHolder(view);
        }


        // Stays null only for a view type outside the seven handled here; getItemViewType returns
        // nothing else.
        return holder;
    }

    /**
     * Dispatches on the holder class, not the view type. Both YouTube view types therefore go
     * through bindYt.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        News news = arrNews.get(position);

        if(holder instanceof  NewsHolder){
            ((NewsHolder) holder).bind(news);
        }
        else if(holder instanceof  YoutubeHolder){
            ((YoutubeHolder) holder).bindYt(news);
        }
        else if(holder instanceof  VideoCapaHolder){
            ((VideoCapaHolder) holder).bind(news);
        }
        else if(holder instanceof  HtmlHolder){
            ((HtmlHolder) holder).bind(news);
        }
        else if(holder instanceof  ImageHolder){
            ((ImageHolder) holder).bind(news);
        }
    }

    /**
     * Releasing the ExoPlayer here means an off-screen cover video does not keep playing or
     * holding its resources while its holder waits for reuse.
     */
    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        super.onViewRecycled(holder);
        if (holder instanceof VideoCapaHolder) {
            ((VideoCapaHolder) holder).releasePlayer();
        }
    }

    @Override
    public int getItemCount() {
        return arrNews.size();
    }

    /**
     * The incoming batch is filtered for read items, the same way as in the constructors, and
     * appended; only the appended part is then reordered. With inTop the batch is only inserted
     * at the front, as is.
     */
    public void addAll(ArrayList<News> arrNews, boolean inTop) {

        // The front insertion skips the read-item filter and the column reordering. It also does
        // not notify the RecyclerView, so the caller must do that.
        if(inTop) {
            this.arrNews.addAll(0, arrNews);
            return;
        }

        int countTamCol = 0;
        // The size is taken before the loop appends, so the reorder below starts at the first
        // item the loop appends.
        int sizeAnterior = this.arrNews.size();
        // The "ocultar_lidas" config is read again for each incoming item. countCol wraps before
        // the read check but advances only for items that are kept.
        for(int i=0; i<arrNews.size(); i++){

            News n = arrNews.get(i);
            if (countCol > columnLimit) {
                countCol = 1;
            }
            if(datasource.getConfig("ocultar_lidas").equals("1") && datasource.isNewsRead(n.getId())){
                continue;
            }
            countCol++;
            this.arrNews.add(n);
        }

        // countTamCol starts at 0 for the appended part. Rows are therefore counted as if the
        // batch began a new row, no matter how the earlier items ended.
        for(int f=sizeAnterior; f<this.arrNews.size(); f++) {
            if (this.arrNews.get(f).getImportance() >= 5) {
                countTamCol = countTamCol + 2;
            } else {
                countTamCol++;
            }

            // This is the same swap as in the column-limited constructor. The first small item at
            // or after f takes slot f, and the large item moves right behind it.
            if (countTamCol > columnLimit) {
                News nBack = this.arrNews.get(f);
                for (int k = f; k < this.arrNews.size(); k++) {
                    if (this.arrNews.get(k).getImportance() < 5) {
                        News n2 = this.arrNews.get(k);
                        this.arrNews.remove(k);
                        this.arrNews.set(f,n2);
                        this.arrNews.add(f+1,nBack);
                        break;
                    }
                }
            }

            if (countTamCol >= columnLimit) {
                countTamCol = 0;
            }
        }
    }


    /**
     * Removes only the first item with an equal id and stops. Nothing happens if no item matches.
     * Callers must notify the RecyclerView themselves.
     */
    public void removeNews(News news){
        for(int i = 0;i < arrNews.size();i++){
            if(arrNews.get(i).getId() == news.getId()){
                arrNews.remove(i);
                break;
            }
        }
    }

    public boolean isNewspaper() {
        return ((MavenFlipApp) context.getApplicationContext()).isNewspaper();
    }

    /**
     * Read from the application on every call. Holders created after a skin change therefore get
     * the new layouts, while existing holders keep the old ones.
     */
    public String getSkin() {
        return ((MavenFlipApp) context.getApplicationContext()).getSkin();
    }

    /**
     * Binds regular news rows: search, normal and newspaper layouts, with or without an image.
     * Some of its views exist only in some layouts.
     */
    class NewsHolder extends RecyclerView.ViewHolder{

        private ScalableTextView title;
        private ScalableTextView tag;
        private ScalableTextView detail;
        private ScalableTextView credits;
        private ScalableTextView publishTime;
        private ScalableTextView commentCount;
        private SelectableRoundedImageView imgNews;
        private ImageView share;
        private ImageView fav;
        private ImageView alpha;
        private ImageView alphaImg;
        private View comment;
        private View contentContainer;
        private View spacing;
        private View spacing2;
        private View playButton;
        private View lock;

        private LayerDrawable layerDrawable;
        private GradientDrawable gradientDrawable;

        /**
         * Views missing from the inflated layout come back null. The text views found are passed
         * to MavenFlipApp.addTV, and null ones are skipped.
         */
        NewsHolder(final View itemView) {
            super(itemView);
            title = (ScalableTextView) itemView.findViewById(R.id.title_news);
            tag = (ScalableTextView) itemView.findViewById(R.id.tag_news);
            detail = (ScalableTextView) itemView.findViewById(R.id.detail_news);
            credits = (ScalableTextView) itemView.findViewById(R.id.img_credits);
            publishTime = (ScalableTextView) itemView.findViewById(R.id.publish_time);
            commentCount = (ScalableTextView) itemView.findViewById(R.id.comment_count);
            imgNews = (SelectableRoundedImageView) itemView.findViewById(R.id.img_news);
            share = (ImageView) itemView.findViewById(R.id.share_button);
            fav = (ImageView) itemView.findViewById(R.id.favorite_button);
            alpha = (ImageView) itemView.findViewById(R.id.alpha);
            alphaImg = (ImageView) itemView.findViewById(R.id.alpha_img);
            comment = itemView.findViewById(R.id.comment_button);
            contentContainer = itemView.findViewById(R.id.content_container);
            spacing = itemView.findViewById(R.id.spacing);
            spacing2 = itemView.findViewById(R.id.spacing_2);
            playButton = itemView.findViewById(R.id.play_button);
            lock = itemView.findViewById(R.id.lock);


            if(title != null)
                MavenFlipApp.addTV(title);
            if(tag != null)
                MavenFlipApp.addTV(tag);
            if(detail != null)
                MavenFlipApp.addTV(detail);
            if(credits != null)
                MavenFlipApp.addTV(credits);
            if(publishTime != null)
                MavenFlipApp.addTV(publishTime);
            if(commentCount != null)
                MavenFlipApp.addTV(commentCount);


            // The tag background drawable exists only in non-search, non-newspaper layouts. bind
            // tints it only when it was found here; otherwise gradientDrawable stays null.
            if(!hasSearchResults && !isNewspaper()) {
                View zone = itemView.findViewById(R.id.tag_frame);
                // The tag frame background must be a LayerDrawable holding a layer with id bg_tag;
                // bind paints that layer per item.
                layerDrawable = (LayerDrawable) zone.getBackground();
                gradientDrawable = (GradientDrawable) layerDrawable.findDrawableByLayerId(R.id.bg_tag);
            }

        }

        /**
         * Fills every part of the row on each call, since holders are reused. Views that are shown
         * or hidden depending on the item are reset in both branches.
         */
        void bind(final News news){

            // Uses the same importance threshold of 5 as the column reordering. A large item gets
            // wider spacing weights below, unless the device is a phone in portrait.
            boolean isLarge = news.getImportance() >= 5.0;

            //configura o overlay de notícias lidas
            if (context.getResources().getBoolean(R.bool.noticiasLidas)) {
                // An item counts as read if either the repository or the item's own flag says so.
                // The read overlay is shown only when the noticiasLidas resource is true.
                if (datasource.isNewsRead(news.getId()) || news.isRead()) {
                    alpha.setVisibility(View.VISIBLE);
                    if (alphaImg != null) {
                        alphaImg.setVisibility(View.VISIBLE);
                    }
                } else {
                    alpha.setVisibility(View.GONE);
                    if (alphaImg != null) {
                        alphaImg.setVisibility(View.GONE);
                    }
                }
            } else {
                alpha.setVisibility(View.GONE);
                if (alphaImg != null) {
                    alphaImg.setVisibility(View.GONE);
                }
            }

            // carrega o nome da categoria (ou string vazia se não houver)
            tag.setText(news.getCategory() != null ? news.getCategory() : "");

            // se estiver no método de pesquisa, o sistema não posta a tag
            if(!hasSearchResults && !isNewspaper() && gradientDrawable != null) {

                // The tag is reset to the neutral color first, so a reused holder does not keep
                // the previous item's color when this item has none.
                gradientDrawable.setColor(ContextCompat.getColor(context, R.color.tag_color_neutral));
                // Se a cor não é nula ou vazia, a view da tag é pintada
                if (news.getColor() != null && !news.getColor().isEmpty()) {
                    // Color.parseColor accepts forms such as "#RRGGBB" and "#AARRGGBB" and throws
                    // IllegalArgumentException for anything it cannot parse.
                    gradientDrawable.setColor(Color.parseColor(news.getColor()));
                }
            }

            // se a noticia tem permissão de comentarios
            boolean hasComments = (news.getPermiteComentarios() != null)
                    && news.getPermiteComentarios().equalsIgnoreCase("s")
                    && news.getCommentsCount() > 0;

            if (hasComments) {
                // seta o botão de comentários, se aplicável
                comment.setVisibility(hasComments ? View.VISIBLE : View.INVISIBLE);

                // esta versão não implementa a funcionalidade do botão de comentários
                comment.setOnClickListener(hasComments ? new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                    }
                } : null);

                // limita e seta o total de comentários
                commentCount.setText(news.getCommentsCount() > 999 ? "999+" : String.valueOf(news.getCommentsCount()));
            } else { // fora do modo jornal o botão de comentários precisa estar invisível e sem onClick
                // In newspaper mode, a row without comments keeps the comment button's earlier
                // visibility and listener.
                if(!isNewspaper()) {
                    comment.setVisibility(View.INVISIBLE);
                    comment.setOnClickListener(null);
                }
            }

            // The favorite state is read from the repository by the id narrowed to int. It is
            // copied onto the item, and the click listener below toggles from that copy without
            // asking the repository again.
            boolean isFav = datasource.isNewsFav((int)news.getId());
            news.setFavorite(isFav);

            // define a imagem do botão de fav com base no status de favorito
            int favNews = isFav ? R.drawable.ic_favorite : R.drawable.ic_unfavorite;
            fav.setImageResource(favNews);

            fav.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Creates a new AnalyticsApplication instance to obtain the tracker, then
                    // keeps that tracker in the static field.
                    tracker = new AnalyticsApplication().getDefaultTracker();

                    // se não é favorito
                    if(!news.isFavorite()) {
                        news.setFavorite(true);
                        //Analytics
                        tracker.send(new HitBuilders.EventBuilder()
                                .setCategory("Favorite")
                                .setAction("favorite")
                                .setLabel("id: " + news.getId() + "Title: " + news.toString())
                                .build());

                        // cria a notícia e a define como favorita
                        News noticiaCadastrada =  datasource.createNews(news);
                        datasource.setNewsAsFav(noticiaCadastrada);
                        // muda a imagem do botão de favorito
                        fav.setImageResource(R.drawable.ic_favorite);
                    }
                    else{
                        news.setFavorite(false);
                        //Analytics
                        tracker.send(new HitBuilders.EventBuilder()
                                .setCategory("Favorite")
                                .setAction("unfavorite")
                                .setLabel("id: " + news.getId() + "Title: " + news.toString())
                                .build());

                        // define a noticia como não favorita
                        datasource.unsetNewsAsFav(news);
                        // muda a imagem do botão de favorito
                        fav.setImageResource(R.drawable.ic_unfavorite);
                    }
                }
            });

            // se o compartilhamento não está liberado, o sistema não comporta o layout
            if(news.getPermiteCompartilhar() != null && news.getPermiteCompartilhar().equalsIgnoreCase("s")){
                share.setVisibility(View.VISIBLE);

                // configura o clique do compartilhamento
                share.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent sendIntent = new Intent();
                        sendIntent.setAction(Intent.ACTION_SEND);
                        sendIntent.setType("text/plain");
                        // envia o link da notícia para compartilhar
                        sendIntent.putExtra(Intent.EXTRA_TEXT, news.getUrl());
                        // Shares only the item's URL, as plain text, through the system chooser.
                        context.startActivity(Intent.createChooser(sendIntent, context.getString(R.string.share_via)));
                    }
                });
            }
            else{
                share.setVisibility(View.GONE);
                share.setOnClickListener(null);
            }

            // True only on a device where the isLarge resource is false and the screen is in
            // portrait.
            boolean isPhonePortrait = !context.getResources().getBoolean(R.bool.isLarge)
                    && context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
            if(!isNewspaper()) {
                //SE for uma lista de resultados de pesquisa então deixa a imagem como resultados grande
                if(!hasSearchResults) {
                    // Both spacers get zero size and a layout weight. A large item off phone
                    // portrait gets weights 8 and 0.3; any other item gets 1 and 1. Search results
                    // always use 8 and 0.3.
                    spacing.setLayoutParams(new LinearLayout.LayoutParams(0, 0,
                            isLarge && !isPhonePortrait ? 8 : 1));

                    spacing2.setLayoutParams(new LinearLayout.LayoutParams(0, 0,
                            isLarge && !isPhonePortrait ? 0.3f : 1));
                }
                else{
                    spacing.setLayoutParams(new LinearLayout.LayoutParams(0, 0,
                            8));

                    spacing2.setLayoutParams(new LinearLayout.LayoutParams(0, 0,
                             0.3f));
                }
            }

            if(news.getPublicationDateLabel() != null && !news.getPublicationDateLabel().equals(""))
                publishTime.setText(news.getPublicationDateLabel());
            else
                publishTime.setText("");


            if(news.isBloqueioPaywall()){
                lock.setVisibility(View.VISIBLE);
            }
            else{
                lock.setVisibility(View.GONE);
            }

            // The query comes from NewsActivity and must not be null, since equals is called on
            // it.
            String query = NewsActivity.getQuery();

            int highlightColor = context.getResources().getColor(R.color.highlight);

            String newsTitle = news.getTitle();

            // The non-empty check matters: indexOf with an empty query matches at every index, and
            // the search loop below would never end.
            if(hasSearchResults && !query.equals("")) {
                ArrayList<Integer[]> ranges = new ArrayList<>();

                int index = -1;
                // Each search starts one character past the last match, so overlapping matches are
                // found. For example, title "aaa" with query "aa" gives ranges [0,2] and [1,3].
                // Both strings are lowercased, so the match ignores case.
                while((index = newsTitle.toLowerCase().indexOf(query.toLowerCase(), index + 1)) != -1) {
                    ranges.add(new Integer[]{index, index + query.length()});
                }

                // Seta a cor do texto a ser pintado de acordo com os termos retornados
                Spannable word = Spannable.Factory.getInstance().newSpannable(newsTitle);
                for (int i = 0; i < ranges.size(); i++) {
                    word.setSpan(new BackgroundColorSpan(highlightColor), ranges.get(i)[0], ranges.get(i)[1], 33);
                }

                // Altera o texto do título para poder pintar os termos buscados e voltar a anterior quando é
                // remover a pesquisa
                title.setText(word);
            }
            else
                title.setText(newsTitle);

            // In search mode the summary text gets the same highlighting as the title. The hook is
            // preferred, then the summary, and if neither exists the detail view is hidden with
            // empty text.
            if (hasSearchResults && !query.equals("")) {
                if(detail != null) {
                    detail.setVisibility(View.VISIBLE);
                    String hook;
                    // seta o chamada, se existir, ou o resumo
                    if (news.getHook() != null && !news.getHook().equals("")) {
                        hook = news.getHook();
                    } else if (news.getSummary() != null && !news.getSummary().equals("")){
                        hook = news.getSummary();
                    } else {
                        detail.setVisibility(View.GONE);
                        hook = "";
                    }

                    ArrayList<Integer[]> ranges = new ArrayList<>();

                    int index = -1;
                    while ((index = hook.toLowerCase().indexOf(query.toLowerCase(), index + 1)) != -1) {
                        ranges.add(new Integer[]{index, index + query.length()});
                    }

                    // Seta a cor do texto a ser pintado de acordo com os termos retornados
                    Spannable word = Spannable.Factory.getInstance().newSpannable(hook);
                    for (int i = 0; i < ranges.size(); i++) {
                        word.setSpan(new BackgroundColorSpan(highlightColor), ranges.get(i)[0], ranges.get(i)[1], 33);
                    }

                    if(!query.equals("")){
                        detail.setText(word);
                    }else
                        detail.setText(hook);
                }
            } else {
                // Visibility is reset to VISIBLE first because a reused holder may have hidden the
                // detail view for an earlier item without a hook or summary.
                if(detail != null) {
                    detail.setVisibility(View.VISIBLE);
                    String hook;
                    // seta o chamada, se existir, ou o resumo
                    if (news.getHook() != null && !news.getHook().equals("")) {
                        hook = news.getHook();
                    } else if (news.getSummary() != null && !news.getSummary().equals("")){
                        hook = news.getSummary();
                    } else {
                        detail.setVisibility(View.GONE);
                        hook = "";
                    }
                    detail.setText(hook);
                }
            }

            // carrega a imagem da notícia
            if(news.getThumb() != null) {


                // The play button appears for any cover video, but a click acts only on
                // youtube.com links. If no video id can be extracted, the click does nothing.
                if(news.getVideoCapa() != null && !news.getVideoCapa().equals("")) {
                    playButton.setVisibility(View.VISIBLE);

                    playButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            // The context must be a NewsActivity for these casts. The display is
                            // compared to pick the YouTube player mode: when wider than tall the
                            // video opens full screen, otherwise in lightbox mode. Both start at 0
                            // ms with autoplay on.
                            int width = ((NewsActivity) context).getWindowManager().getDefaultDisplay().getWidth();
                            int height = ((NewsActivity) context).getWindowManager().getDefaultDisplay().getHeight();
                            if(news.getVideoCapa().contains("youtube.com")){
                                String addressFile = getVideoId(news.getVideoCapa());
                                if (addressFile == null) {
                                    return;
                                }
                                if (width > height) {
                                    Intent intent = YouTubeStandalonePlayer.createVideoIntent(
                                            ((NewsActivity) context),
                                            context.getResources().getString(R.string.google_play_API_key),
                                            addressFile, 0, true, false);
                                    ((NewsActivity) context).startActivityForResult(intent, 1969);
                                } else {
                                    Intent intent = YouTubeStandalonePlayer.createVideoIntent(
                                            ((NewsActivity) context),
                                            context.getResources().getString(R.string.google_play_API_key),
                                            addressFile, 0, true, true);
                                    ((NewsActivity) context).startActivityForResult(intent, 1969);
                                }
                            }
                        }
                    });

                } else {
                    playButton.setVisibility(View.GONE);
                    playButton.setOnClickListener(null);
                }

                // Caso tenha Copyright a tela vai exibir (Permitindo Caption com (-) se houver)
                if (news.getThumb().getCopyright() != null && !hasSearchResults) {
                    StringBuilder copyFields = new StringBuilder();
                    // seta o caption com seu separador (-), se existir
                    if (news.getCaption() != null && !news.getCaption().equals("")) {
                        copyFields.append(news.getCaption());
                        copyFields.append(" - ");
                    }
                    copyFields.append(news.getThumb().getCopyright());

                    String copy = copyFields.toString();
                    credits.setText(copy);
                    credits.setSelected(true);
                } else if(!hasSearchResults) {
                    credits.setText(news.getThumb().getCopyright());
                    credits.setSelected(true);
                }

                if(hasSearchResults && news.getPublicationDateLabel() != null && !news.getPublicationDateLabel().equals(""))
                    publishTime.setText(news.getPublicationDateLabel());



                if (news.getThumb() != null && (news.getThumb().getPathMedia() != null || news.getThumb().getPathThumb() != null)) {
                    // pathMedia is preferred, and pathThumb is used when pathMedia is null or
                    // empty. A path not starting with "http" (any case) is taken as relative and
                    // prefixed with ROOT_URL_CONTENT; for example "img/a.jpg" becomes
                    // ROOT_URL_CONTENT + "img/a.jpg".
                    String urlPicture = news.getThumb().getPathMedia();

                    if(urlPicture == null || urlPicture.isEmpty()) {
                        urlPicture = news.getThumb().getPathThumb();
                    }

                    if (!urlPicture.toLowerCase().startsWith("http")) {
                        urlPicture = MavenFlipApp.ROOT_URL_CONTENT + urlPicture;
                    }
                    Glide.
                            with(itemView.getContext())
                            .asBitmap()
                            .load(urlPicture)
                            .into(imgNews);
                }
                else {
                    // The placeholder is loaded through Glide too, so it replaces any image still
                    // shown from a previous item in this reused view.
                    Glide
                            .with(itemView.getContext())
                            .asBitmap()
                            .load(R.drawable.img_placeholder)
                            .into(imgNews);
                }
            }
        }
    }

    /**
     * Used for both YouTube banners and YouTube cover videos. Each bind sets up the player view
     * again from the item's video link.
     */
    class YoutubeHolder extends RecyclerView.ViewHolder{
        private View item;
        private YoutubePlayerView youtubePlayerView;

        public YoutubeHolder(View itemView) {
            super(itemView);
            this.item  = itemView;
            youtubePlayerView = (YoutubePlayerView) itemView.findViewById(R.id.youtubePlayerView);
        }

        public void bindYt(final News news){
            // Autoplay is on only when the item's flag is "S" (any case). Otherwise the player is
            // set up but waits for the user.
            final boolean autoplay = news.getVideoCapaAutoPlay() != null && "S".equalsIgnoreCase(news.getVideoCapaAutoPlay());

            YTParams params = new YTParams();

            if(autoplay){
                params.setAutoplay(1);
            }

            // Player controls are hidden and small playback quality is requested for every video.
            params.setControls(0);
            params.setPlaybackQuality(PlaybackQuality.small);


            youtubePlayerView.setAutoPlayerHeight(context);

            // Optional. Set youtube player option
            youtubePlayerView.getSettings().setJavaScriptEnabled(true);

            //Tenta extrair o id do video
            String addressFile = getVideoId(news.getVideoCapa());
            // initialize youtube
            youtubePlayerView.initializeWithUrl(addressFile, params, new YoutubePlayerView.YouTubeListener() {
                @Override
                public void onReady() {
                    // View.post runs play() on the UI thread, after the ready callback has
                    // returned.
                    if(autoplay) {
                        // if youtubePlayerView attached to activity or fragment, on choose manually
                        youtubePlayerView.post(new Runnable() {
                            @Override
                            public void run() {
                                youtubePlayerView.play();// check youtubeplayer doc
                            }
                        });
                    }
                }

                @Override
                public void onStateChange(YoutubePlayerView.STATE state) {

                }

                @Override
                public void onPlaybackQualityChange(String s) {

                }

                @Override
                public void onPlaybackRateChange(String s) {

                }

                @Override
                public void onError(String s) {
                }

                @Override
                public void onApiChange(String s) {
                }

                @Override
                public void onCurrentSecond(double v) {
                }

                @Override
                public void onDuration(double v) {
                }

                @Override
                public void logs(String message) {
                    Log.d("YTJS", message.toString());

                }
            });
        }
    }

    /**
     * Plays a non-YouTube cover video with ExoPlayer. A player exists only between bind and the
     * next bind or recycle, when releasePlayer frees it.
     */
    class VideoCapaHolder extends RecyclerView.ViewHolder {

        /**
         * The view built by this initializer is replaced in the constructor by the one found in
         * the layout, the exoPlayerView.
         */
        private SimpleExoPlayerView simpleExoPlayerView = new SimpleExoPlayerView(context);
        private DataSource.Factory mediaDataSourceFactory;
        private SimpleExoPlayer player;
        private DefaultTrackSelector trackSelector;
        private BandwidthMeter bandwidthMeter;

        public VideoCapaHolder(final View itemView) {
            super(itemView);
            this.simpleExoPlayerView = (SimpleExoPlayerView) itemView.findViewById(R.id.exoPlayerView);
            simpleExoPlayerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FIT);
        }

        /**
         * The previous player is released first, so rebinding a reused holder never leaves an
         * earlier player running.
         */
        public void bind(News news){
            releasePlayer();
            initializePlayer(news);
        }

        /**
         * Builds a bandwidth meter, a data source factory that reports transfers to it, an
         * adaptive track selector and a new player. It then prepares a progressive source from the
         * cover URI. Playback starts by itself only when the autoplay flag is "S".
         */
        public void initializePlayer(News news) {

            if(news.getVideoCapa() != null) {
                bandwidthMeter = new DefaultBandwidthMeter();
                // The same DefaultBandwidthMeter serves as the transfer listener for downloads and
                // as the input to adaptive track selection.
                mediaDataSourceFactory = new DefaultDataSourceFactory(context, Util.getUserAgent(context, "mediaPlayerSample"), ((TransferListener) bandwidthMeter));
                simpleExoPlayerView.requestFocus();

                AdaptiveTrackSelection.Factory videoTrackSelectionFactory =
                        new AdaptiveTrackSelection.Factory(bandwidthMeter);
                trackSelector =
                        new DefaultTrackSelector(videoTrackSelectionFactory);
                player = ExoPlayerFactory.newSimpleInstance(context, trackSelector);

                simpleExoPlayerView.setPlayer(player);

                player.setPlayWhenReady("S".equalsIgnoreCase(news.getVideoCapaAutoPlay()));


                final DefaultExtractorsFactory extractorsFactory = new DefaultExtractorsFactory();

                final ExtractorMediaSource source = new ExtractorMediaSource(Uri.parse(news.getVideoCapa()),
                        mediaDataSourceFactory, extractorsFactory, null, null);

                player.prepare(source);

            }
            else{
                // Without a cover video, no player is created, so the view keeps no player and
                // releasePlayer has nothing to free.
                Log.d("debug erro","Chegou aqui sem news.getVideoCapa() ?" + news.getVideoCapa());
            }

        }

        /**
         * Nulling the fields after release makes repeated calls, from bind and from
         * onViewRecycled, do nothing.
         */
        private void releasePlayer() {
            if (player != null) {
                player.release();
                player = null;
                trackSelector = null;
            }
        }
    }

    /**
     * Shows a script banner in a WebView with JavaScript enabled. The html field holds either
     * markup or an address to load.
     */
    class HtmlHolder extends RecyclerView.ViewHolder{
        private WebView webView;

        public HtmlHolder(View itemView) {
            super(itemView);
            webView = (WebView)itemView.findViewById(R.id.webview);

        }

        public void bind(final News news){

            webView.setWebViewClient(new WebViewClient());
            WebSettings webSettings = webView.getSettings();
            webSettings.setJavaScriptEnabled(true);
            webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
            // Content containing "<script" is loaded as an inline UTF-8 HTML document with no base
            // URL. Anything else is treated as an address and loaded with loadUrl.
            if(news.getHtml().contains("<script"))
                webView.loadDataWithBaseURL(null, news.getHtml(), "text/html", "UTF-8", null);
            else
                webView.loadUrl(news.getHtml());
            webView.clearView();

            webView.measure(100, 100);
            webView.getSettings().setUseWideViewPort(true);
            webView.getSettings().setLoadWithOverviewMode(true);

        }
    }

    /**
     * Shows an image banner. It loads pathMedia exactly as stored, without the ROOT_URL_CONTENT
     * prefix NewsHolder adds to relative paths.
     */
    class ImageHolder extends RecyclerView.ViewHolder {
        ImageView iv;

        public ImageHolder(View itemView) {
            super(itemView);
            iv = (ImageView) itemView.findViewById(R.id.imageview);
        }

        public void bind(final News news){
            Glide.
                    with(itemView.getContext())
                    .asBitmap()
                    .load(news.getThumb().getPathMedia())
                    .into(iv);

            if(news.getUrl() != null && !news.getUrl().equalsIgnoreCase("")){
            }
        }
    }

    /**
     * Extracts the id after "watch?v=" up to the next "&", or a youtu.be short link's path. If
     * neither is there, the split index fails, the exception is printed, and null is returned.
     */
    public String getVideoId(String videoUrl) {
        String videoId = null;
        try {
            // A short link returns its last path segment; for example, a youtu.be link whose path
            // is "/abc123" gives "abc123".
            if (videoUrl.contains("youtu.be/")) {
                return Uri.parse(videoUrl).getLastPathSegment();
            }
            // Takes the text after "watch?v=" and cuts it at the first "&"; for example,
            // "watch?v=abc&t=10" gives "abc".
            videoId = videoUrl.split("watch\\?v=")[1].split("&")[0];
            if (videoId == null) {
                videoId = videoUrl.split("channel\\?")[1].split("&")[0];
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return videoId;
    }



}
