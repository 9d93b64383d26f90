/*
 * Manages per-request scratch directories under the configured root. getTemporaryMap only names a
 * fresh subdirectory, a timestamp plus a random UUID, without creating it. Each save method
 * creates that directory on demand, picks a free name inside it and writes the content there.
 * delete removes the files found in it and then the directory itself. A clashing name never
 * overwrites an existing file; it gets a count prefix instead.
 */
package eu.valnevan.pvgroup.emailsend.components.impl;

import eu.valnevan.pvgroup.emailsend.components.TemporaryFileStoreService;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.UUID;
import java.util.stream.Stream;

import lombok.extern.slf4j.Slf4j;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;
import org.springframework.web.multipart.MultipartFile;

@Component
@Slf4j
public class TemporaryFileStoreServiceImpl implements TemporaryFileStoreService {

    @Value("${filestore.temporary.map}")
    private String temporaryMap;

    /**
     * Seventeen digits down to milliseconds; the UUID suffix keeps two requests in the same
     * millisecond apart.
     */
    private final DateTimeFormatter dateTimeFormatter = DateTimeFormatter.ofPattern("yyyyMMddHHmmssSSS");

    @Override
    public Path getTemporaryMap() {
        return Paths.get(temporaryMap).resolve(LocalDateTime.now().format(dateTimeFormatter) + "_" + UUID.randomUUID());
    }

    @Override
    public Path save(Path temporaryMap, MultipartFile file) throws IOException {
        log.info("Save multipart file {} on temporary map {}", file.getOriginalFilename(), temporaryMap);

        // createDirectories also creates any missing parents, including the configured root.
        if (!Files.exists(temporaryMap)) {
            Files.createDirectories(temporaryMap);
        }

        // Besides avoiding clashes, this rejects names that resolve outside the directory, such as
        // "../x", before transferTo writes anything.
        Path targetLocation = findUniqueFileName(temporaryMap, file.getOriginalFilename());
        file.transferTo(targetLocation);

        log.info("Saved file as {}", targetLocation);

        return targetLocation;
    }

    @Override
    public Path save(Path temporaryMap, String fileName, byte[] content) throws IOException {
        log.info("Save content as {} on temporary {}", fileName, temporaryMap);

        if (!Files.exists(temporaryMap)) {
            Files.createDirectories(temporaryMap);
        }

        Path targetLocation = findUniqueFileName(temporaryMap, fileName);
        Files.write(targetLocation, content);

        log.info("Saved file as {}", targetLocation);

        return targetLocation;
    }

    @Override
    public void delete(Path temporaryMap) throws IOException {
        // A missing directory is a no-op, covering requests that never saved a file.
        if (!Files.exists(temporaryMap)) {
            return;
        }

        if (!Files.isDirectory(temporaryMap)) {
            throw new IllegalArgumentException("The given path " + temporaryMap + " is not a directory");
        }

        // walk visits the directory and all descendants, but deleteTemporaryFile skips directories
        // and only logs per-file errors. Files.delete below therefore throws if a subdirectory or
        // an undeletable file remains.
        try (Stream<Path> stream = Files.walk(temporaryMap)) {
            stream.forEach(TemporaryFileStoreServiceImpl::deleteTemporaryFile);
        }

        Files.delete(temporaryMap);

        log.info("Deleted temporary map {}", temporaryMap);
    }

    // Prefixes the file name with the current file count until the name is free
    private static Path findUniqueFileName(Path temporaryMap, String fileName) throws IOException {
        String result = fileName;
        Path targetLocation = temporaryMap.resolve(result);

        // fileCount includes the directory itself: with only "a.pdf" present the count is 2, so a
        // second "a.pdf" becomes "2_a.pdf". If that exists too, the unchanged count prefixes
        // again, giving "2_2_a.pdf".
        while (Files.exists(targetLocation)) {
            result = fileCount(temporaryMap) + "_" + result;
            targetLocation = temporaryMap.resolve(result);
        }

        // Comparing normalized absolute paths rejects "../other", absolute names, and names such
        // as "." that resolve to the directory itself.
        Path base = temporaryMap.toAbsolutePath().normalize();
        Path normalizedTarget = targetLocation.toAbsolutePath().normalize();
        if (!normalizedTarget.startsWith(base) || normalizedTarget.equals(base)) {
            throw new IOException("File name " + fileName + " does not resolve to a location inside " + temporaryMap);
        }

        return targetLocation;
    }

    /**
     * The count covers the directory itself plus every nested entry, not just direct files.
     */
    private static long fileCount(Path map) throws IOException {
        try (Stream<Path> stream = Files.walk(map)) {
            return stream.count();
        }
    }

    private static void deleteTemporaryFile(Path path) {
        try {
            if (!Files.isDirectory(path)) {
                Files.delete(path);
                log.info("Deleted temporary file {}", path);
            }
        } catch (IOException e) {
            log.error("Problem deleting temporary file " + path + ": " + e.getMessage(), e);
        }
    }
}
