/*
 * Shadows the Android 12+ form of ImageDecoder's native file-descriptor factory. The descriptor is
 * wrapped in a stream, and the call goes to the stream form, which the parent shadow can decode.
 */
package flipboard.app;

import android.graphics.ImageDecoder;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowImageDecoder;

/**
 * Robolectric's ImageDecoder shadow decodes no file descriptor (and lacks the form of Android 12 and
 * later, which takes the file's length), so an image view shown from a file URI (the bug report's
 * screenshot) got no decoder; this reads the file as a stream, which the shadow decodes. Installed by
 * robolectric.properties.
 */
@Implements(ImageDecoder.class)
public class FileImageDecoderShadow extends ShadowImageDecoder {

    @Implementation(minSdk = 31)
    protected static ImageDecoder nCreate(FileDescriptor fd, long length, boolean preferAnimation, ImageDecoder.Source src) throws IOException {
        // The length argument is ignored because the stream reads up to the file's end; the 16 KiB
        // array is the scratch buffer that the stream form takes.
        return ShadowImageDecoder.nCreate(new FileInputStream(fd), new byte[16 * 1024], preferAnimation, src);
    }
}
