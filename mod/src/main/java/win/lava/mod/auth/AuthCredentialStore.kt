/*
 * Stores and loads a 32-byte device credential token per player UUID in an OS-specific
 * application-data directory. Both load and save resolve the file through path, which builds the
 * name from the UUID and the scope's suffix. They run inside fileOperation, which turns I/O,
 * security and invalid-path failures into a logged warning and a fallback of null or false. On
 * Windows the directory and file get the DOS hidden attribute; elsewhere the directory and file
 * names start with a dot instead. The root lambda runs again on every call.
 */
package win.lava.mod.auth

import java.io.IOException
import java.nio.ByteBuffer
import java.nio.file.Files
import java.nio.file.InvalidPathException
import java.nio.file.NoSuchFileException
import java.nio.file.Path
import java.nio.file.StandardOpenOption
import java.nio.file.attribute.DosFileAttributeView
import java.util.UUID
import org.slf4j.Logger
import org.slf4j.LoggerFactory

class AuthCredentialStore(
    private val osName: String? = System.getProperty("os.name"),
    private val logger: Logger = LoggerFactory.getLogger("LavaAuth"),
    private val scope: AuthCredentialScope = AuthCredentialScope.PUBLIC,
    private val root: () -> Path? = { applicationDataRoot(osName, System.getProperty("user.home"), System.getenv()) },
) {
    // A null osName counts as not Windows, and the match ignores case.
    private val windows = osName?.lowercase()?.startsWith("windows") == true

    /** Loads this player's scoped credential token, or null when absent or invalid. */
    fun load(offlineUuid: UUID): ByteArray? = fileOperation("read", null) {
        val path = path(offlineUuid, "read") ?: return@fileOperation null
        try {
            Files.newInputStream(path).use { input ->
                // One byte more than a token so oversized files are detected.
                val token = input.readNBytes(33)
                // A short file and a file with more than 32 bytes both fail here, so only a file
                // of exactly 32 bytes loads.
                if (token.size != 32) {
                    logger.warn("Saved LAVA credential at {} has an invalid size; using password login.", path)
                    return@fileOperation null
                }
                token
            }
        } catch (_: NoSuchFileException) {
            null
        }
    }

    /** Persists this token in this credential store's scope. */
    fun save(offlineUuid: UUID, token: ByteArray): Boolean {
        // The length is checked before any disk access, so save only writes tokens of the length
        // that load accepts.
        if (token.size != 32) return false
        return fileOperation("save", false) {
            val path = path(offlineUuid, "save") ?: return@fileOperation false
            // Only the immediate parent directory is hidden; any higher directories that
            // createDirectories makes stay visible.
            Files.createDirectories(path.parent)
            hideOnWindows(path.parent)
            // CREATE without TRUNCATE_EXISTING opens an existing file as it is, so the truncate(0)
            // below clears older content before the new bytes are written.
            Files.newByteChannel(
                path,
                StandardOpenOption.CREATE,
                StandardOpenOption.WRITE,
            ).use { channel ->
                channel.truncate(0)
                val bytes = ByteBuffer.wrap(token)
                // A single write may not drain the buffer, so it loops until every byte is
                // written.
                while (bytes.hasRemaining()) channel.write(bytes)
            }
            // Hiding failures are only logged inside hideOnWindows, so save still returns true
            // when the file itself was written.
            hideOnWindows(path)
            true
        }
    }

    // For example, UUID 123e4567-e89b-12d3-a456-426614174000 gives
    // 123E4567E89B12D3A456426614174000 plus the scope suffix, with a leading dot when not on
    // Windows.
    private fun path(offlineUuid: UUID, operation: String): Path? {
        val directory = root() ?: run {
            logger.warn("Cannot {} LAVA device credential: no usable OS application-data directory ({}).", operation, osName)
            return null
        }
        val name = buildString {
            append(offlineUuid.toString().replace("-", "").uppercase())
            append(scope.filenameSuffix)
        }
        return directory.resolve(if (windows) name else ".$name")
    }

    private fun hideOnWindows(path: Path) {
        if (!windows) return
        fileOperation("hide", Unit) {
            try {
                // A null view means DOS attributes are unsupported; it is turned into the same
                // exception so both cases share one warning.
                Files.getFileAttributeView(path, DosFileAttributeView::class.java)
                    ?.setHidden(true) ?: throw UnsupportedOperationException()
            } catch (_: UnsupportedOperationException) {
                logger.warn("Could not hide LAVA credential path {}: filesystem does not support DOS hidden attributes.", path)
            }
        }
    }

    // Only these three exception types are caught, and any other exception propagates. IOException
    // is logged with its stack trace, while the other two log only the class name.
    private inline fun <T> fileOperation(operation: String, fallback: T, action: () -> T): T = try {
        action()
    } catch (failure: IOException) {
        logger.warn("Could not {} LAVA device credential.", operation, failure)
        fallback
    } catch (failure: SecurityException) {
        logger.warn("Could not {} LAVA device credential: {}.", operation, failure.javaClass.simpleName)
        fallback
    } catch (failure: InvalidPathException) {
        logger.warn("Could not {} LAVA device credential: {}.", operation, failure.javaClass.simpleName)
        fallback
    }

    companion object {
        /**
         * Returns null when the OS is null or unrecognized, or when the needed variable or home is
         * missing, blank, unparsable or relative. For example, Linux with XDG_DATA_HOME unset and
         * home /home/u gives /home/u/.local/share/.win.lava.mod.
         */
        internal fun applicationDataRoot(osName: String?, home: String?, environment: Map<String, String>): Path? {
            fun String?.absolute(): Path? = try {
                if (isNullOrBlank()) null else Path.of(this).takeIf(Path::isAbsolute)
            } catch (_: InvalidPathException) {
                null
            }

            val os = osName?.lowercase() ?: return null
            val computedRoot = when {
                // Windows has no fallback to the home directory.
                os.startsWith("windows") -> environment["LOCALAPPDATA"].absolute()
                os.startsWith("mac") -> home.absolute()?.resolve("Library/Application Support")
                os.startsWith("linux") -> environment["XDG_DATA_HOME"].absolute()
                    ?: home.absolute()?.resolve(".local/share")
                else -> null
            }
            return computedRoot?.resolve(if (os.startsWith("windows")) "win.lava.mod" else ".win.lava.mod")
        }
    }
}
