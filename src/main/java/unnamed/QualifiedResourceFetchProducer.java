package unnamed;

import android.content.ContentResolver;
import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.Executor;

/**
 * Reads image bytes through the ContentResolver, so any URI it can open (content, file or
 * android.resource) is served here.
 */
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
    protected EncodedImage a(ImageRequest imageRequest)
            throws IOException
    {
        Uri uri = imageRequest.b();
        // Throws FileNotFoundException, an IOException, when the URI cannot be opened.
        InputStream inputStream = contentResolver.openInputStream(uri);
        return b(inputStream, -1);
    }

    @Override
    protected String getProducerName()
    {
        return "QualifiedResourceFetchProducer";
    }
}
