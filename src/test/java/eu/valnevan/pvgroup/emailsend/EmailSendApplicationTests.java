package eu.valnevan.pvgroup.emailsend;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.multipart;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.auth0.jwt.JWT;
import com.auth0.jwt.algorithms.Algorithm;
import com.icegreen.greenmail.junit5.GreenMailExtension;
import com.icegreen.greenmail.util.ServerSetupTest;

import eu.valnevan.pvgroup.emailsend.components.TemporaryFileStoreService;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.internet.MimeMessage;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.ResultActions;

/**
 * The service as Spring joins it, with GreenMail as SMTP server and the content repository stand-in of stubs/alfresco.
 */
@SpringBootTest(properties = "spring.config.name=emailsend")
@AutoConfigureMockMvc
class EmailSendApplicationTests {

    @RegisterExtension
    static GreenMailExtension greenMail = new GreenMailExtension(ServerSetupTest.SMTP);

    @TempDir
    static Path dir;

    private static Process alfresco;

    @Autowired
    private MockMvc mvc;

    @Autowired
    private TemporaryFileStoreService fileStoreService;

    @Value("${jwt.inbound.secret}")
    private String inboundSecret;

    @DynamicPropertySource
    static void paths(DynamicPropertyRegistry registry) {
        registry.add("save.path", () -> dir.resolve("saved/{0}/{1}_{2}_{3}.txt").toString());
        registry.add("filestore.temporary.map", () -> dir.resolve("temporary").toString());
    }

    @BeforeAll
    static void startAlfresco(@Value("${jwt.outbound.secret}") String secret, @Value("${alfresco.download.request}") String request) throws Exception {
        String port = request.replaceFirst("^http://localhost:(\\d+)/.*", "$1");
        alfresco = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "stubs/alfresco/AlfrescoStandIn.java", port, "stubs/alfresco/store", secret).redirectErrorStream(true).start();
        assertThat(new BufferedReader(new InputStreamReader(alfresco.getInputStream())).readLine()).contains("listening");
    }

    @AfterAll
    static void stopAlfresco() {
        alfresco.destroy();
    }

    @Test
    void sendsMailWithFilesToEachRecipientAndSavesACopyUnderTheCallersUser() throws Exception {
        send("{\"to\":\"ann@a.test, bob@b.test;cy@c.test\",\"cc\":\"dee@d.test\",\"from\":\"me@pv.test\","
                + "\"subject\":\"Send job\",\"template\":\"welcome\",\"content\":\"Hello world\"}", token("alice", inboundSecret), "a.txt", "b.txt")
                .andExpect(status().isOk());

        MimeMessage[] received = greenMail.getReceivedMessages();
        assertThat(received).hasSize(4);  // one delivery for each recipient
        assertThat(received[0].getAllRecipients()).extracting(Object::toString)
                .containsExactlyInAnyOrder("ann@a.test", "bob@b.test", "cy@c.test", "dee@d.test");
        for (MimeMessage message : received) {
            assertThat(parts(message)).containsExactlyInAnyOrder("<p style=\"color:black\">Hello&nbsp;world</p>", "a.txt", "b.txt");
        }
        Path saved;
        try (Stream<Path> files = Files.walk(dir.resolve("saved"))) {
            saved = files.filter(Files::isRegularFile).findFirst().orElseThrow();
        }
        assertThat(dir.resolve("saved").relativize(saved).toString()).startsWith("welcome/").endsWith("_alice_Send job.txt");
        assertThat(Files.readString(saved)).contains("to: ann@a.test, bob@b.test;cy@c.test", ": a.txt", ": b.txt");

        // a template cannot lead out of the saved mails' folder, and a copy saved under the same name keeps the first
        send("{\"to\":\"ann@a.test\",\"from\":\"me@pv.test\",\"subject\":\"Send job\",\"template\":\"../welcome\"}",
                token("alice", inboundSecret), "a.txt").andExpect(status().isOk());
        assertThat(dir.resolve("welcome")).doesNotExist();
        String copies = "";
        try (Stream<Path> files = Files.list(dir.resolve("saved/welcome"))) {
            for (Path file : files.toList()) copies += Files.readString(file);
        }
        assertThat(copies.lines().filter(line -> line.startsWith("to: "))).hasSize(2);
        // requests at the same moment each get their own temporary map
        assertThat(Stream.generate(fileStoreService::getTemporaryMap).limit(100).distinct()).hasSize(100);
        try (Stream<Path> maps = Files.list(dir.resolve("temporary"))) {
            assertThat(maps).isEmpty();
        }
    }

    @Test
    void mailErrorPaths() throws Exception {
        String alice = token("alice", inboundSecret);
        send("{\"from\":\"me@pv.test\"}", alice, "a.txt").andExpect(status().isBadRequest());
        send("{\"to\":\"ann@a.test\"}", alice, "a.txt").andExpect(status().isBadRequest());
        send("{\"to\":\"ann@@a.test\",\"from\":\"me@pv.test\"}", alice, "a.txt").andExpect(status().isBadRequest());
        // a mail without content, files only, is sent
        send("{\"to\":\"ann@a.test\",\"from\":\"me@pv.test\"}", alice, "a.txt").andExpect(status().isOk());
        assertThat(parts(greenMail.getReceivedMessages()[0])).containsExactlyInAnyOrder("", "a.txt");

        greenMail.stop();
        send("{\"to\":\"ann@a.test\",\"from\":\"me@pv.test\"}", alice, "a.txt").andExpect(status().isInternalServerError());
    }

    @Test
    void attachesDocumentsRenamedAfterContractAndTranslatedCategory() throws Exception {
        send("{\"to\":\"ann@a.test\",\"from\":\"me@pv.test\",\"language\":\"nl\",\"documentIds\":[\"doc-1\",\"doc-2\"]}",
                token("alice", inboundSecret), "c.txt").andExpect(status().isOk());

        assertThat(parts(greenMail.getReceivedMessages()[0])).containsExactlyInAnyOrder("", "C-1001_polis_1.txt", "C-1001_polis_2.txt", "c.txt");
    }

    @Test
    void documentErrorPaths() throws Exception {
        String alice = token("alice", inboundSecret);
        // a token that does not verify counts as no user, and there is no default user
        send("{\"to\":\"ann@a.test\",\"from\":\"me@pv.test\",\"documentIds\":[\"doc-1\"]}", token("alice", "wrong"), "a.txt")
                .andExpect(status().isUnauthorized());
        send("{\"to\":\"ann@a.test\",\"from\":\"me@pv.test\",\"documentIds\":[\"\"]}", alice, "a.txt").andExpect(status().isBadRequest());
        send("{\"to\":\"ann@a.test\",\"from\":\"me@pv.test\",\"documentIds\":[\"doc-9\"]}", alice, "a.txt").andExpect(status().isNotFound());
        // a category with no translation keeps its own name
        send("{\"to\":\"ann@a.test\",\"from\":\"me@pv.test\",\"language\":\"nl\",\"documentIds\":[\"doc-3\"]}", alice, "a.txt")
                .andExpect(status().isOk());
        assertThat(parts(greenMail.getReceivedMessages()[0])).contains("C-2002_letter.txt");
    }

    private ResultActions send(String emailInfo, String token, String... files) throws Exception {
        var request = multipart("/pvgroup/v1/life-legacy/email");
        for (String file : files) {
            request.file(new MockMultipartFile("files", file, "text/plain", ("file " + file).getBytes()));
        }
        return mvc.perform(request.param("emailinfo", emailInfo).header("Authorization", "Bearer " + token));
    }

    private static String token(String user, String secret) {
        return JWT.create().withSubject(user).sign(Algorithm.HMAC256(secret));
    }

    // The file names of a mail's parts, and the text of those without one
    private static List<String> parts(Part part) throws Exception {
        List<String> parts = new ArrayList<>();
        if (part.getContent() instanceof Multipart multipart) {
            for (int i = 0; i < multipart.getCount(); i++) {
                parts.addAll(parts(multipart.getBodyPart(i)));
            }
        } else {
            parts.add(part.getFileName() != null ? part.getFileName() : part.getContent().toString());
        }
        return parts;
    }
}
