package eu.valnevan.pvgroup.emailsend.components;

import java.io.IOException;
import java.nio.file.Path;

import org.springframework.web.multipart.MultipartFile;

/**
 * Scratch storage. Files are written into a directory obtained from getTemporaryMap, and delete
 * removes that whole directory with its files. The downloader saves fetched documents here under
 * the file name the server sends.
 */
public interface TemporaryFileStoreService {
    /**
     *
     * @return Path to the map where temporary files are to be saved
     */
    Path getTemporaryMap();

    /**
     * Save multipart file to the given map
     * @param targetMap Map where the file must be saved
     * @param file File to save
     * @return the Path to the saved location
     * @throws IOException
     */
    Path save(Path targetMap, MultipartFile file) throws IOException;

    /**
     * Save the content to the file in the given map
     * @param targetMap Map where the file must be saved
     * @param filename Name of the file to save
     * @param content Content of the file
     * @return the Path to the saved location
     * @throws IOException
     */
    Path save(Path targetMap, String filename, byte[] content) throws IOException;

    /**
     * Delete the given map with the files in it
     * @param targetMap Map to delete
     * @throws IOException
     */
    void delete(Path targetMap) throws IOException;
}
