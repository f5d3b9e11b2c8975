// Stand-in for the dbutils that Databricks installs in com.databricks.dbutils_v1.DBUtilsHolder: only the
// members the worker calls. secrets.get reads a JSON file {"<scope>": {"<key>": "value"}} (env
// SPARKY_SECRETS, default stubs/secrets.json); fs.ls/cp/mv/rm work on Hadoop's FileSystem with the
// session's Hadoop configuration. Any other member throws UnsupportedOperationException. These are real
// classes, not java.lang.reflect.Proxy, so that a FileNotFoundException reaches the caller unwrapped.
package standin

import com.databricks.backend.daemon.dbutils.FileInfo
import com.databricks.dbutils_v1.{DBUtilsHolder, DBUtilsV1, DbfsUtils, SecretUtils}
import org.apache.hadoop.conf.Configuration
import org.apache.hadoop.fs.{FileSystem, FileUtil, Path}
import org.apache.spark.sql.SparkSession
import play.api.libs.json.Json

import java.io.IOException
import java.nio.file.{Files, Paths}

object DBUtils {

  private def unsupported(member: String) = throw new UnsupportedOperationException(s"dbutils stand-in: $member is not available")

  object Secrets extends SecretUtils {
    val file: String = sys.env.getOrElse("SPARKY_SECRETS", "stubs/secrets.json")

    override def get(scope: String, key: String): String =
      (Json.parse(Files.readAllBytes(Paths.get(file))) \ scope \ key).asOpt[String]
        .getOrElse(throw new IllegalArgumentException(s"Secret does not exist with scope: $scope and key: $key"))

    override def getBytes(scope: String, key: String) = unsupported("secrets.getBytes")
    override def list(scope: String) = unsupported("secrets.list")
    override def listScopes() = unsupported("secrets.listScopes")
    override def help() = unsupported("secrets.help")
    override def help(moduleOrMethod: String) = unsupported("secrets.help")
  }

  object Fs extends DbfsUtils {
    private def resolve(path: String): (FileSystem, Path) = {
      val conf = SparkSession.getActiveSession.orElse(SparkSession.getDefaultSession)
        .map(_.sessionState.newHadoopConf()).getOrElse(new Configuration())
      val p = new Path(path)
      val fs = p.getFileSystem(conf)
      (fs, fs.makeQualified(p))
    }

    // FileInfo's constructor is package-private in Scala, public in the bytecode.
    private val fileInfo = classOf[FileInfo].getConstructor(classOf[String], classOf[String], classOf[Long])

    /** Direct children of a directory, or the file itself; directories end with "/" and count 0 bytes. */
    override def ls(dir: String): Seq[FileInfo] = {
      val (fs, path) = resolve(dir)
      fs.listStatus(path).toSeq.sortBy(_.getPath.getName).map { status =>
        val slash = if (status.isDirectory) "/" else ""
        fileInfo.newInstance(status.getPath.toString + slash, status.getPath.getName + slash,
          Long.box(if (status.isDirectory) 0L else status.getLen))
      }
    }

    /** false when the path does not exist. */
    override def rm(dir: String, recurse: Boolean): Boolean = {
      val (fs, path) = resolve(dir)
      fs.delete(path, recurse)
    }

    /** A directory needs recurse; its tree is copied so that `to` becomes the directory. */
    override def cp(from: String, to: String, recurse: Boolean): Boolean = {
      val (srcFs, src) = resolve(from)
      val (dstFs, dst) = resolve(to)
      copy(srcFs, src, dstFs, dst, recurse)
    }

    override def mv(from: String, to: String, recurse: Boolean): Boolean = {
      val (srcFs, src) = resolve(from)
      val (dstFs, dst) = resolve(to)
      copy(srcFs, src, dstFs, dst, recurse) && srcFs.delete(src, true)
    }

    private def copy(srcFs: FileSystem, src: Path, dstFs: FileSystem, dst: Path, recurse: Boolean): Boolean = {
      val status = srcFs.getFileStatus(src) // FileNotFoundException for a missing source
      if (!status.isDirectory) FileUtil.copy(srcFs, src, dstFs, dst, false, true, dstFs.getConf)
      else if (!recurse) throw new IOException(s"Cannot copy directory $src unless recurse is set to true")
      else dstFs.mkdirs(dst) && srcFs.listStatus(src).forall(child =>
        copy(srcFs, child.getPath, dstFs, new Path(dst, child.getPath.getName), recurse))
    }

    override def dbfs = unsupported("fs.dbfs")
    override def mkdirs(dir: String) = unsupported("fs.mkdirs")
    override def head(file: String, maxBytes: Int) = unsupported("fs.head")
    override def put(file: String, contents: String, overwrite: Boolean) = unsupported("fs.put")
    override def cacheTable(tableName: String) = unsupported("fs.cacheTable")
    override def uncacheTable(tableName: String) = unsupported("fs.uncacheTable")
    override def cacheFiles(files: String*) = unsupported("fs.cacheFiles")
    override def uncacheFiles(files: String*) = unsupported("fs.uncacheFiles")
    override def mount(source: String, mountPoint: String, encryptionType: String, owner: String,
                       extraConfigs: scala.collection.Map[String, String]) = unsupported("fs.mount")
    override def refreshMounts() = unsupported("fs.refreshMounts")
    override def mounts() = unsupported("fs.mounts")
    override def unmount(mountPoint: String) = unsupported("fs.unmount")
    override def help() = unsupported("fs.help")
    override def help(moduleOrMethod: String) = unsupported("fs.help")
  }

  object dbutils extends DBUtilsV1 {
    override val fs: DbfsUtils = Fs
    override val secrets: SecretUtils = Secrets
    override lazy val widgets = unsupported("widgets")
    override lazy val meta = unsupported("meta")
    override lazy val notebook = unsupported("notebook")
    override lazy val preview = unsupported("preview")
    override lazy val library = unsupported("library")
    override lazy val credentials = unsupported("credentials")
    override def help() = unsupported("help")
    override def help(moduleOrMethod: String) = unsupported("help")
  }

  /**
   * DBUtilsHolder.dbutils forwards each call to DBUtilsHolder.dbutils0.get. Its thread-local is replaced by
   * one whose initial value is this stand-in, so every thread sees it, including threads made earlier.
   */
  def install(): Unit = {
    val field = DBUtilsHolder.getClass.getDeclaredField("dbutils0")
    field.setAccessible(true)
    field.set(DBUtilsHolder, new InheritableThreadLocal[DBUtilsV1] {
      override def initialValue(): DBUtilsV1 = dbutils
    })
  }
}
