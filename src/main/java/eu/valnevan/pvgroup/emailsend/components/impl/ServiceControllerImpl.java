/*
 * Handles a multipart POST that sends one email whose attachments are assembled in a per-request
 * temporary directory. Uploaded files are saved there first. Each requested document id is then
 * downloaded into the same directory and renamed from its metadata to contract number plus
 * translated category. Finally every regular file in the directory is handed to the email sender
 * as a path. The directory is deleted in a finally block whether sending succeeds or fails.
 */
package eu.valnevan.pvgroup.emailsend.components.impl;

import eu.valnevan.pvgroup.emailsend.components.DocumentDownloaderService;
import eu.valnevan.pvgroup.emailsend.components.EmailSenderService;
import eu.valnevan.pvgroup.emailsend.components.MetadataRetrieverService;
import eu.valnevan.pvgroup.emailsend.components.ServiceController;
import eu.valnevan.pvgroup.emailsend.components.TemporaryFileStoreService;
import eu.valnevan.pvgroup.emailsend.components.TranslationService;
import eu.valnevan.pvgroup.emailsend.components.exceptions.EmailSavingException;
import eu.valnevan.pvgroup.emailsend.components.exceptions.FileSavingException;
import eu.valnevan.pvgroup.emailsend.data.EmailInfo;
import eu.valnevan.pvgroup.emailsend.data.MetadataWrapper;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;

import lombok.extern.slf4j.Slf4j;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RequestPart;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

@RestController("emailsendServiceController")
@RequestMapping(value = {"/pvgroup/v1/life-legacy/", "/alfresco/s/pvgroup/v1/life-legacy/", "/alfresco/service/pvgroup/v1/life-legacy/"})
@Slf4j
public class ServiceControllerImpl implements ServiceController {

    private final EmailSenderService service;
    private final TemporaryFileStoreService fileStoreService;
    private final DocumentDownloaderService downloaderService;
    private final MetadataRetrieverService metadataRetrieverService;
    private final TranslationService translationService;

    public ServiceControllerImpl(
            EmailSenderService service,
            TemporaryFileStoreService fileStoreService,
            DocumentDownloaderService downloaderService,
            MetadataRetrieverService metadataRetrieverService,
            TranslationService translationService) {
        this.service = service;
        this.fileStoreService = fileStoreService;
        this.downloaderService = downloaderService;
        this.metadataRetrieverService = metadataRetrieverService;
        this.translationService = translationService;
    }

    // emailinfo is bound from a string parameter, which needs a String to EmailInfo converter such
    // as StringToEmailInfoConverter.
    @Override
    @RequestMapping(method = RequestMethod.POST, value = "email", consumes = {"multipart/form-data"})
    public void sendEmail(@RequestParam("emailinfo") EmailInfo emailInfo, @RequestPart("files") MultipartFile... files) {
        log.info("Send email to '{}' with subject '{}'", emailInfo.getTo(), emailInfo.getSubject());
        // This only computes a unique path; the directory is created by the first save, so it may
        // not exist when nothing was uploaded or downloaded, hence the exists checks below.
        Path targetMap = fileStoreService.getTemporaryMap();
        try {
            saveMultipartFiles(targetMap, files);

            if (emailInfo.getDocumentIds() != null) {
                downloadRequestedDocuments(targetMap, emailInfo.getLanguage(), emailInfo.getDocumentIds());
            }

            // Starts empty, so with no uploads and no downloads the email goes out without
            // attachments.
            String[] attachments = new String[0];
            if (Files.exists(targetMap)) {
                try (Stream<Path> list = Files.list(targetMap)) {
                    // Only regular files are attached, in the order the file system lists them,
                    // not upload order.
                    attachments = list.filter(path -> Files.isRegularFile(path)).map(Path::toString).toArray(String[]::new);
                } catch (IOException ex) {
                    log.error("Problem getting list of attachments from temporary map: " + ex.getMessage(), ex);
                    // A listing failure aborts the send; the finally block still removes the
                    // directory.
                    throw new EmailSavingException("Problem getting list of files in temporary map", ex);
                }
            }

            service.sendEmailMessage(emailInfo.getTo(),
                    emailInfo.getFrom(),
                    emailInfo.getCc(),
                    emailInfo.getBcc(),
                    emailInfo.getSubject(),
                    emailInfo.getContent(),
                    emailInfo.getTemplate(),
                    attachments);
        } finally {
            // Runs even when saving, downloading or sending throws; deletion errors are only
            // logged, so they never replace the original exception.
            if (Files.exists(targetMap)) deleteTemporaryMap(targetMap);
        }
    }

    // Each file is renamed right after its download, so later renames see the names of earlier
    // ones. The first download IOException stops the remaining ids and becomes a
    // FileSavingException.
    private void downloadRequestedDocuments(Path targetMap, String language, List<String> documentIds) {
        try {
            for (String documentId : documentIds) {
                Path path = downloaderService.download(targetMap, documentId);
                renameAttachment(path, language, documentId);
            }
        } catch (IOException e) {
            log.error("Problem saving downloaded file: " + e.getMessage(), e);
            throw new FileSavingException("Problem saving downloaded file: " + e.getMessage(), e);
        }
    }

    private Path renameAttachment(Path originalPath, String language, String documentId) {
        MetadataWrapper metadata;
        try {
            // If metadata cannot be read, the downloaded file keeps its original name and the
            // email still goes out.
            metadata = metadataRetrieverService.retrieveMetadata(documentId);
        } catch (IOException ex) {
            log.error("Problem retrieving the metadata for " + documentId + ": " + ex.getMessage(), ex);
            return originalPath;
        }

        String contractNumber = metadata.getContractNumber();
        // The translation service returns the untranslated category when it has no label for this
        // language.
        String category = translationService.translateCategory(metadata.getCategory(), language);
        String originalFileName = originalPath.getFileName().toString();
        // The extension keeps its dot: "report.pdf" gives ".pdf", "archive.tar.gz" gives ".gz",
        // and a name without a dot gives "".
        int dotPos = originalFileName.lastIndexOf('.');
        String extension = dotPos >= 0 ? originalFileName.substring(dotPos) : "";
        String wantedName = wantedName(contractNumber, category, extension);

        log.debug("Original filename {} should become {}", originalFileName, wantedName);

        Path map = originalPath.getParent();
        Path wanted = map.resolve(wantedName);
        try {
            // The first file for a contract and category gets the plain name. A second one renames
            // the first to _1 and takes _2 itself. Later ones find no plain name but an existing
            // _1 and take the first free number from 3. Example: C1_Invoice.pdf, then
            // C1_Invoice_1.pdf with C1_Invoice_2.pdf, then C1_Invoice_3.pdf.
            if (Files.exists(wanted)) {
                Path first = map.resolve(wantedName(contractNumber, category, 1, extension));
                log.debug("Rename {} to {}", wanted, first);
                Files.move(wanted, first);  // the existing file without numbering gets number 1
                Path second = map.resolve(wantedName(contractNumber, category, 2, extension));
                log.debug("Rename {} to {}", originalPath, second);
                return Files.move(originalPath, second);  // the new file gets number 2
            } else {
                // Checking for _1 distinguishes a name never used from one whose numbering has
                // already started.
                if (!Files.exists(map.resolve(wantedName(contractNumber, category, 1, extension)))) {
                    log.debug("Rename {} to {}", originalPath, wanted);
                    return Files.move(originalPath, wanted);
                } else {
                    // Counting starts at 3 because numbering always begins with the pair _1 and
                    // _2.
                    int i = 3;
                    while (true) {
                        Path oneMore = map.resolve(wantedName(contractNumber, category, i, extension));
                        if (!Files.exists(oneMore)) {
                            log.debug("Rename {} to {}", originalPath, oneMore);
                            return Files.move(originalPath, oneMore);
                        }
                        i++;
                    }
                }
            }
        } catch (IOException io) {
            log.error("Problem moving file " + io.getMessage(), io);
            return originalPath;
        }

    }

    // An empty contract number or category from the metadata still produces a name, for example
    // "_Invoice.pdf".
    private String wantedName(String contractNumber, String category, String extension) {
        return contractNumber + "_" + category + extension;
    }

    private String wantedName(String contractNumber, String category, int index, String extension) {
        return contractNumber + "_" + category + "_" + index + extension;
    }

    // Any failure stops the loop. Files already saved stay in the directory until the finally
    // block in sendEmail deletes it.
    private void saveMultipartFiles(Path targetMap, MultipartFile[] files) {
        try {
            for (MultipartFile file : files) {
                fileStoreService.save(targetMap, file);
            }
        } catch (Exception e) {
            log.error("Problem saving file:  " + e.getMessage(), e);
            throw new FileSavingException("Problem saving temporary file: " +  e.getMessage(), e);
        }
    }

    private void deleteTemporaryMap(Path targetMap) {
        try {
            fileStoreService.delete(targetMap);
        } catch (Exception e) {
            log.error("Problem deleting target map: " + e.getMessage(), e);
        }
    }
}
