/*
 * Wraps a Drive client that is authorized once at construction, then finds or creates folders by
 * name and lists, uploads, deletes and downloads the files in them. Each method takes folder ids
 * except deleteFile, which takes a folder name and resolves it through findOrCreateFolder. Every
 * query goes through procura and asks only for the fields it uses. The constructor blocks until
 * sign-in completes, and the system property storeondrive.rootUrl, read there, decides which
 * server every later call reaches.
 */
package storeondrive;

import com.google.api.client.auth.oauth2.Credential;
import com.google.api.client.extensions.java6.auth.oauth2.AuthorizationCodeInstalledApp;
import com.google.api.client.extensions.jetty.auth.oauth2.LocalServerReceiver;
import com.google.api.client.googleapis.auth.oauth2.GoogleAuthorizationCodeFlow;
import com.google.api.client.googleapis.auth.oauth2.GoogleClientSecrets;
import com.google.api.client.googleapis.media.MediaHttpUploader;
import com.google.api.client.http.FileContent;
import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.client.util.store.FileDataStoreFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.DriveScopes;
import com.google.api.services.drive.model.File;

import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Keeps files in a folder of the user's Google Drive. The sign-in is asked once in the browser and
 * then stored in the given folder, beside the client_secret.json that it reads.
 */
public class StoreOnDrive {

    private static final JsonFactory JSON_FACTORY = GsonFactory.getDefaultInstance();
    private static final String TIPO_PASTA = "application/vnd.google-apps.folder";
    private final Drive drive;

    public StoreOnDrive(String nomeAplicacao, java.io.File diretorioLogin) throws IOException {
        NetHttpTransport transporte = new NetHttpTransport();
        GoogleClientSecrets segredos;
        try (FileReader leitor = new FileReader(new java.io.File(diretorioLogin, "client_secret.json"))) {
            segredos = GoogleClientSecrets.load(JSON_FACTORY, leitor);
        }
        // The drive.file scope lets the client see only files it created or opened, so lookups
        // find only folders this client made; offline access gives a refresh token, so the stored
        // login keeps working without the browser.
        GoogleAuthorizationCodeFlow flow = new GoogleAuthorizationCodeFlow.Builder(transporte, JSON_FACTORY, segredos,
                Collections.singleton(DriveScopes.DRIVE_FILE))
                .setAuthorizationServerEncodedUrl(segredos.getDetails().getAuthUri())
                .setTokenServerUrl(new GenericUrl(segredos.getDetails().getTokenUri()))
                .setDataStoreFactory(new FileDataStoreFactory(diretorioLogin))
                .setAccessType("offline")
                .build();
        // Uses the credential saved under "user" in diretorioLogin if there is one; otherwise it
        // prints the sign-in address, waits for the browser to return to a local port and saves
        // the result there.
        Credential credencial = new AuthorizationCodeInstalledApp(flow, new LocalServerReceiver()).authorize("user");
        Drive.Builder builder = new Drive.Builder(transporte, JSON_FACTORY, credencial).setApplicationName(nomeAplicacao);
        // Points the client at another Drive server than Google's.
        if (System.getProperty("storeondrive.rootUrl") != null) {
            builder.setRootUrl(System.getProperty("storeondrive.rootUrl"));
        }
        drive = builder.build();
    }

    /**
     * Only the requested fields are filled; other properties of each returned File are null.
     */
    private List<File> procura(String q, String campos) throws IOException {
        return drive.files().list().setQ(q).setFields(campos).execute().getFiles();
    }

    public String findOrCreateFolder(String nome) throws IOException {
        // For nome "SGP" the query is name = 'SGP' and mimeType = the folder type and trashed =
        // false; with several matches, the first one returned is used.
        List<File> pastas = procura("name = '" + nome + "' and mimeType = '" + TIPO_PASTA + "' and trashed = false", "files(id)");
        if (!pastas.isEmpty()) {
            return pastas.get(0).getId();
        }
        return drive.files().create(new File().setName(nome).setMimeType(TIPO_PASTA)).setFields("id").execute().getId();
    }

    public ArrayList<File> listFiles(String idPasta) throws IOException {
        // Asks for id, name and size so callers can list and show the files without further
        // requests.
        return new ArrayList<>(procura("'" + idPasta + "' in parents and trashed = false", "files(id, name, size)"));
    }

    public String uploadFile(String idPasta, java.io.File arquivo) throws IOException {
        File metadados = new File().setName(arquivo.getName()).setParents(Collections.singletonList(idPasta));
        // Each call creates a new file, so uploading the same name twice leaves two entries with
        // that name.
        return drive.files().create(metadados, new FileContent("application/octet-stream", arquivo))
                .setFields("id").execute().getId();
    }

    public void deleteFile(String nomePasta, String nomeArquivo) throws IOException {
        // If the folder is missing it is created and nothing matches; every file of that name in
        // it is deleted permanently, not moved to the trash.
        for (File arquivo : procura("name = '" + nomeArquivo + "' and '" + findOrCreateFolder(nomePasta) + "' in parents and trashed = false", "files(id)")) {
            drive.files().delete(arquivo.getId()).execute();
        }
    }

    public void downloadFile(String id, String diretorio, String nomeArquivo, DownloadListener listener) throws IOException {
        Drive.Files.Get get = drive.files().get(id);
        // Chunks of the smallest size let the listener follow the download of a dump.
        get.getMediaHttpDownloader().setChunkSize(MediaHttpUploader.MINIMUM_CHUNK_SIZE).setProgressListener(downloader -> {
            // getProgress is a fraction, so 0.25 reaches the listener as 25.0; any state other
            // than in progress or complete reports notStarted.
            switch (downloader.getDownloadState()) {
                case MEDIA_IN_PROGRESS:
                    listener.progress((float) (downloader.getProgress() * 100));
                    break;
                case MEDIA_COMPLETE:
                    listener.downloadCompleted();
                    break;
                default:
                    listener.notStarted();
            }
        });
        // The target file is created or overwritten before the download starts, and it is closed
        // even when the download fails.
        try (OutputStream saida = new FileOutputStream(new java.io.File(diretorio, nomeArquivo))) {
            get.executeMediaAndDownloadTo(saida);
        }
    }
}
