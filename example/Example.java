/*
 * Command-line client that takes the Command Center URL, user and API key. It uploads each further
 * argument as an archive, deploys the uploaded version to every server the Command Center lists,
 * and finally prints each application.
 */
import com.talnolio.liverebel.api.ApplicationInfo;
import com.talnolio.liverebel.api.CommandCenter;
import com.talnolio.liverebel.api.UploadInfo;
import com.talnolio.liverebel.api.impl.CommandCenterImpl;

import java.io.File;

/**
 * Uploads the archives named, deploys each to every server and prints the applications.
 * Arguments: URL USER APIKEY ARCHIVE...
 */
public class Example {

    public static void main(String[] args) {
        // Fewer than three arguments throw ArrayIndexOutOfBoundsException here.
        CommandCenter commandCenter = new CommandCenterImpl(args[0], args[1], args[2], false);
        for (int i = 3; i < args.length; i++) {
            UploadInfo upload = commandCenter.upload(new File(args[i]));
            System.out.println("Uploaded " + upload.getApplicationId() + " " + upload.getVersionId());
            commandCenter.deploy(upload.getApplicationId(), upload.getVersionId(), null, commandCenter.getServers().keySet());
        }
        for (ApplicationInfo application : commandCenter.getApplications().values()) {
            System.out.println(application);
        }
    }
}
