package flipboard.service

import okhttp3.MediaType
import okhttp3.RequestBody
import okio.BufferedSink
import okio.DeflaterSink
import okio.Okio
import java.util.zip.Deflater

/**
 * Request body that deflates the wrapped body while writing it; its length is unknown.
 */
class GzipRequestBody(private val delegate: RequestBody) : RequestBody() {

    override fun contentType(): MediaType? = delegate.contentType()

    /**
     * DeflaterSink writes raw deflate output; closing the buffer finishes the stream and also
     * closes the given sink.
     */
    override fun writeTo(sink: BufferedSink) =
            Okio.buffer(DeflaterSink(sink, Deflater())).use(delegate::writeTo)

    /**
     * Compressed size is unknown ahead of time, so -1 is returned and the body is streamed.
     */
    override fun contentLength(): Long = -1
}
