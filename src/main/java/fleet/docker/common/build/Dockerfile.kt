/*
 * Builds an uncompressed tar of a Docker build context in memory. The archive holds every file and
 * directory under the workdir, plus the Dockerfile when it lies outside the workdir.
 * ContextArchive writes one ustar header and padded data per entry, ends the archive with zero
 * blocks, and returns the bytes as a stream.
 */
package fleet.docker.common.build

import com.intellij.docker.agent.progress.TtySink
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.InputStream

/** A Dockerfile and the folder whose files make its build context. */
class Dockerfile(val dockerfile: File, val workdir: File) {
  fun buildContextFolderArchive(tty: TtySink) = ContextArchive(this)

  /** A tar of the build context: every file under the workdir, and the Dockerfile. */
  class ContextArchive(private val dockerfile: Dockerfile) {
    fun createInputStream(tty: TtySink): InputStream {
      val root = dockerfile.workdir
      val out = ByteArrayOutputStream()
      // The root itself is skipped, so every entry name is relative to it.
      val files = root.walkTopDown().filter { it != root }.toMutableList()
      // A Dockerfile outside the workdir is added under its bare file name.
      if (!dockerfile.dockerfile.canonicalPath.startsWith(root.canonicalPath)) files += dockerfile.dockerfile
      for (f in files) {
        val name = if (f.canonicalPath.startsWith(root.canonicalPath)) f.relativeTo(root).path else f.name
        writeEntry(out, if (f.isDirectory) "$name/" else name, if (f.isDirectory) ByteArray(0) else f.readBytes(), f.isDirectory)
      }
      // 1024 zero bytes: the two empty 512-byte blocks that end a tar archive.
      out.write(ByteArray(1024))
      tty.ttyPrint("Sending build context: ${files.size} entries\n")
      return ByteArrayInputStream(out.toByteArray())
    }

    private fun writeEntry(out: ByteArrayOutputStream, name: String, data: ByteArray, dir: Boolean) {
      val h = ByteArray(512)
      fun put(off: Int, s: String) = s.toByteArray().copyInto(h, off)
      // Names are cut to the 100-byte ustar name field.
      put(0, name.take(100)); put(100, if (dir) "0000755\u0000" else "0000644\u0000")
      put(108, "0000000\u0000"); put(116, "0000000\u0000")
      // Size and mtime are written as 11 octal digits plus NUL; for example, a 1000-byte file
      // gives 00000001750.
      put(124, "%011o\u0000".format(data.size)); put(136, "%011o\u0000".format(System.currentTimeMillis() / 1000))
      h[156] = (if (dir) '5' else '0').code.toByte(); put(257, "ustar\u000000")
      // While the header bytes are summed, the checksum field must count as eight spaces, as the
      // tar format requires. The sum is then written as six octal digits plus NUL.
      for (i in 148 until 156) h[i] = ' '.code.toByte()
      put(148, "%06o\u0000".format(h.sumOf { it.toInt() and 0xff }))
      out.write(h); out.write(data)
      // Data is padded to a multiple of 512 bytes; for example, 1000 bytes get 24 zero bytes.
      if (data.size % 512 != 0) out.write(ByteArray(512 - data.size % 512))
    }
  }
}
