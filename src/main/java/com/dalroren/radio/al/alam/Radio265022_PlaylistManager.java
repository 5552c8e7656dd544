package com.dalroren.radio.al.alam;

import android.support.v4.content.LocalBroadcastManager;
import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService runs LOAD, EXPAND and SAVE one at a time on its worker thread. CANCEL is acted on
 * in onStartCommand on the main thread, so it can reach work that is already running.
 */
public class Radio265022_PlaylistManager extends IntentService {
    public static String getActionPrefix() {
        return "com.dalroren.radio.al.alam.Radio265022.PlaylistManager.";
    }
    /**
     * Must stay equal to getActionPrefix(), which is also the SharedPreferences file name read by
     * readStatus and written by setStatus. Changing it starts from an empty status file.
     */
    private static final String sActionPrefix = "com.dalroren.radio.al.alam.Radio265022.PlaylistManager.";

    public static final String ACTION_LOAD = sActionPrefix + "action.LOAD";
    public static final String ACTION_SAVE = sActionPrefix + "action.SAVE";
    public static final String ACTION_EXPAND = sActionPrefix + "action.EXPAND";
    /**
     * Extra keys use a prefix without the "Radio265022" segment and are not built from
     * sActionPrefix. Senders and receivers must use these constants, not rebuild the strings.
     */
    public static final String EXTRA_FILES_RES_ID = "com.dalroren.radio.al.alam.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.dalroren.radio.al.alam.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.dalroren.radio.al.alam.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.dalroren.radio.al.alam.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.dalroren.radio.al.alam.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String ACTION_CANCEL = sActionPrefix + "action.CANCEL";
    public static final String BROADCAST_PLAYLIST_LOADED = sActionPrefix + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED = sActionPrefix + "broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = sActionPrefix + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = sActionPrefix + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_ERROR = sActionPrefix + "broadcast.ERROR";

    /**
     * Parâmetro de entrada.
     */
    public static final String EXTRA_FILENAME = "com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME";
    /**
     * Parâmetro de entrada.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.dalroren.radio.al.alam.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * Parâmetro de saída.
     */
    public static final String EXTRA_PLAYLIST_ID = "com.dalroren.radio.al.alam.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * Parâmetro de saída.
     */
    public static final String EXTRA_STATUS = "com.dalroren.radio.al.alam.PlaylistManager.extra.STATUS";

    /**
     * Set in onCreate. It sends every broadcast of this service.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * These are volatile because the worker thread writes them and onStartCommand and onDestroy
     * read them on the main thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Static, so it is shared by all instances and outlives a stopped service while the process
     * lives. EXPAND and SAVE only work on this value.
     */
    private static Playlist lastPlaylist;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN; // Por default fica UNKNOWN até ser executado algum método desta classe

    public Radio265022_PlaylistManager() {
        super("Radio265022_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Set only by CANCEL and never cleared in this class, so it stays true for the rest of this
     * service instance.
     */
    private volatile boolean cancelled;

    /**
     * Cria um Intent para carregar a lista de tracks do arquivo com o nome especificado.
     * @param context Objeto para acesso ao globais da aplicação
     * @param filename Nome do arquivo a ser carregado
     * @return Intent configurado
     */
    static Intent createLoadIntent(Context context, String filename) {
        // Without EXTRA_MAX_AGE_MILLISECS a LOAD defaults to one day. This intent passes 0
        // instead.
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio265022_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // Carrega independente a data de atualização
        return intent;
    }

    /**
     * Lê os últimos parâmetros de status
     * @param context Contexto de onde foi chamado
     * @return Último status
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        SharedPreferences settings = context.getSharedPreferences(getActionPrefix(), Context.MODE_PRIVATE);
        // valueOf throws IllegalArgumentException if the stored name is no longer a PlaylistStatus
        // constant, for example after a constant is renamed.
        if( settings != null && settings.contains("STATUS") )
            result = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));

        return result;
    }

    /**
     * Indica se está processando uma lista de tracks
     * @return <code>true</code> se estiver processando e <code>false</code>, caso contrário
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        // EXPANDING counts as loading here and as saving in isSaving.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
    * Indica se está salvando uma lista de tracks.
    * <p/>
    * Note que <code>isSaving</code> retornará true para todo o período que houver uma expansão ou salvamento em andamento.
    *
    * @return <code>true</code> se houver uma tarefa em processamento e <code>false</code>, caso contrário
    */
    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
    * Indica se está expandindo uma playlist
    * @return <code>true</code> se estiver expandindo uma playlist ou <code>false</code>, caso contrário
    */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
    * Retorna a última playlist carregada ou expandida
    * @return Playlist atual ou <code>null</code>, se não houver nenhuma
    */
    static Playlist getLastPlaylist() {
        return lastPlaylist;
    }

    static void setLastPlaylist(Playlist playlist) {
        lastPlaylist = playlist;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs before the intent is queued for onHandleIntent. Cancelling there would only happen
        // after the current work had finished.
        if( intent != null ) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                // Interrompe o loader
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                // Interrompe o expander
                if (expander != null) {
                    expander.cancel();
                }
                // Stopping the service also runs onDestroy, which cancels the loader or expander
                // if still running.
                stopSelf();
            }
        }
        // CANCEL is still passed on and queued, and reaches onHandleIntent as a no-op.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if ( intent != null ) {
            final String action = intent.getAction();
            Playlist playlist;
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day when the extra is absent. A value of 0 or less turns the age
                // check off.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

                // A null filename leaves EXTRA_FILENAME out of the error broadcast. An empty one
                // sends it as "".
                if( filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                playlist = loadPlaylist(filename, maxAgeMillisecs);
                // Cancellation wins even if a playlist was read. In that case lastPlaylist keeps
                // its previous value.
                if( cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()) ) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (playlist != null) {
                    if (playlist != null) {
                        // Envia o broadcast
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Salva a lista de tracks como variável estática desta classe
                        lastPlaylist = playlist;
                        // lastPlaylist is assigned before the broadcast is sent, so receivers
                        // calling getLastPlaylist already see the new playlist.
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else {
                    // Envia o broadcast por não ter carregado
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Carries whatever loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING, also
                    // when the loader reported failure without throwing.
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expande a playlist em memória
                playlist = lastPlaylist;
                if (playlist != null) {
                    String idPlaylist = playlist.id;
                    // All four ids default to 0. getStringArray(0) throws
                    // Resources.NotFoundException, so callers must supply every one.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test. savePlaylist then rejects it and reports
                    // ERROR_SAVING after the expanded broadcast.
                    final boolean saveAfterExpanding = !("").equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    if (cancelled) {
                        playlist = null;
                        // Envia o broadcast de broadcastError
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, lastPlaylist.id);
                        return;
                    } else if (playlist != null) {
                        Resources resources = this.getResources();
                        if (resources != null) {
                            expander = new Playlist.PlaylistExpander(lastPlaylist.id, lastPlaylist.folder);

                            if (expander != null) {
                                String[] filesArray = resources.getStringArray(filesResId);
                                String[] titlesArray = resources.getStringArray(titlesResId);
                                String[] descriptionsArray = resources.getStringArray(descriptionsResId);
                                String[] trackTypesArray = resources.getStringArray(trackTypesResId);

                                playlist = expander.expand(filesArray, titlesArray, descriptionsArray, trackTypesArray).build();
                            } else {
                                playlist = null;
                            }
                        } else {
                            playlist = null;
                        }
                    }

                    // Cancellation is checked before the result, so a cancelled expansion never
                    // replaces lastPlaylist.
                    if (expander != null && expander.isCancelled()) {
                        // Envia o broadcast de broadcastError
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, idPlaylist);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        AudioService.onPlaylistExpanded(playlist);

                        if (playlist != null) {
                            // Envia o broadcast
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Salva a lista de tracks como variável estática desta classe
                            lastPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }

                        // Salva em arquivo se o item "saveAfterExpanding" for true
                        if (saveAfterExpanding) {
                            // Runs after the EXPANDED broadcast. Status then moves to SAVING and
                            // on to SAVED or ERROR_SAVING.
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        // Envia o broadcast de broadcastError
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, idPlaylist);
                    }
                }
                else {
                    // Envia o broadcast de broadcastError
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }

            } else if (ACTION_SAVE.equals(action)) {
                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                // Saves the in-memory playlist. If nothing was loaded, savePlaylist reports
                // ERROR_SAVING.
                playlist = lastPlaylist;
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // O cancelamento é tratado em onStartCommand
            }
        }
    }

    /**
     * Returns non-null only on the FRESH path. Every other exit returns null with status set,
     * except cancel after read, which leaves status unchanged; failure sets ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if( loader != null ) {
            try {
                // Taken before read, so time spent reading does not count toward the age.
                long currentTimeMillis = System.currentTimeMillis();
                loader.load(this, filename);
                if( loader.isCancelled() || loader.hasFailed() ) {
                    if( !loader.isCancelled() )
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    return null;
                }

                long diff = currentTimeMillis - loader.timestamp;
                // Example: max age 86 400 000 ms (one day) and a file modified 25 h ago gives diff
                // 90 000 000, which is STALE. A timestamp in the future (diff < 0) is STALE too.
                if( maxAgeMillisecs > 0 && ( diff < 0 || diff > maxAgeMillisecs ) ) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }

                playlist = loader.getPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(playlist);
                return playlist;
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        if( playlist != null && filename != null && !"".equals(filename) ) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the loader field. onDestroy leaves it alone while status is SAVING, so a
            // write in progress is not marked cancelled.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);

                Intent intent = new Intent();
                intent.setAction(BROADCAST_PLAYLIST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(intent);

                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Reached for a null playlist, a null or empty filename, or an IOException while writing.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * The field is set first because the broadcast methods read it for EXTRA_STATUS.
     */
    private void setStatus(PlaylistStatus status) {
        // Grava na memória em uma variável de instância
        this.status = status;

        // Grava no arquivo de preferências usado por PlaylistManager (para a atividade)
        SharedPreferences settings = this.getSharedPreferences(getActionPrefix(), Context.MODE_PRIVATE);
        if( settings != null ) {
            SharedPreferences.Editor editor = settings.edit();
            if( editor != null ) {
                editor.putString("STATUS", status.name());
                // commit() writes synchronously, so a readStatus on another thread right after
                // sees the new value.
                editor.commit();
            }
        }
    }

    /**
     * Envia broadcast de erro
     * @param filename Nome do arquivo
     */
    private void broadcastError(String filename, String idPlaylist) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Taken from the status field, so setStatus must run before every call.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        if (idPlaylist != null) broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, idPlaylist);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Runs after CANCEL's stopSelf as well as on normal shutdown after the queue drains.
     */
    @Override
    public void onDestroy() {
        // Interrompe o loader
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning()) )
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        // Interrompe o expander
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }
}
