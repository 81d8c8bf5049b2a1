/*
 * Fresco producer that loads an image's encoded bytes from whatever its request URI resolves to
 * through the Android ContentResolver. The executor and buffer factory go to LocalFetchProducer,
 * which drives the fetch and wraps the result; this class only supplies the stream and a name.
 */
package unnamed;

import android.content.ContentResolver;
import android.net.Uri;

import com.facebook.common.memory.PooledByteBufferFactory;
import com.facebook.imagepipeline.image.EncodedImage;
import com.facebook.imagepipeline.producers.LocalFetchProducer;
import com.facebook.imagepipeline.request.ImageRequest;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.Executor;

public class QualifiedResourceFetchProducer
        extends LocalFetchProducer
{
    private final ContentResolver contentResolver;

    public QualifiedResourceFetchProducer(
            Executor executor,
            PooledByteBufferFactory pooledByteBufferFactory,
            ContentResolver contentResolver)
    {
        super(executor, pooledByteBufferFactory);
        this.contentResolver = contentResolver;
    }

    @Override
    protected EncodedImage getEncodedImage(ImageRequest imageRequest)
            throws IOException
    {
        Uri uri = imageRequest.getSourceUri();
        // openInputStream throws FileNotFoundException, an IOException, when the URI cannot be
        // opened, and it propagates to the base class.
        InputStream inputStream = contentResolver.openInputStream(uri);
        // Passing -1 as the length marks it unknown, so the base class reads the whole stream.
        return getEncodedImage(inputStream, -1);
    }

    @Override
    protected String getProducerName()
    {
        // Name under which Fresco reports this producer to its listeners.
        return "QualifiedResourceFetchProducer";
    }
}
