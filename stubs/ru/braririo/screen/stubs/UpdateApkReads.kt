// Stand-in for the device's file access under the package manager's APK signature check: Android
// memory-maps the APK to digest it, which a desktop JVM cannot give, so the same bytes are read
// with a positional file read; and this machine has no incremental file system.
package ru.braririo.screen.stubs

import java.io.FileDescriptor
import java.io.FileInputStream
import java.nio.ByteBuffer
import org.robolectric.annotation.ClassName
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.util.ReflectionHelpers

@Implements(className = "android.util.apk.MemoryMappedFileDataSource", isInAndroidSdk = false)
class UpdateApkReads {
    @RealObject private lateinit var source: Any

    @Implementation
    protected fun feedIntoDataDigester(@ClassName("android.util.apk.DataDigester") digester: Any, offset: Long, size: Int) {
        val fd = ReflectionHelpers.getField<FileDescriptor>(source, "mFd")
        val start = ReflectionHelpers.getField<Long>(source, "mFilePosition") + offset
        val buffer = ByteBuffer.allocate(size)
        val channel = FileInputStream(fd).channel
        while (buffer.hasRemaining()) check(channel.read(buffer, start + buffer.position()) > 0)
        digester.javaClass.getMethod("consume", ByteBuffer::class.java).apply { isAccessible = true }.invoke(digester, buffer.flip())
    }
}

@Implements(className = "android.os.incremental.IncrementalManager", isInAndroidSdk = false)
class UpdateIncrementalFiles {
    companion object {
        /**
         * Always false here; on a device it reports whether the fd is on incremental storage.
         */
        @JvmStatic @Implementation
        fun isIncrementalFileFd(fd: FileDescriptor) = false
    }
}
