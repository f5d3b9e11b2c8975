// Stand-in for Amazon S3, not the worker's own code. S3Proxy (org.gaul:s3proxy) serves the S3 REST
// API on localhost (port 9000 by default) from jclouds' "transient" blob store: buckets and objects
// live in the S3Proxy process's memory (up to about 1 GiB) and go when it stops. Requests must be
// signed (AWS v2 or v4) with AccessKey/SecretKey below.
//
// S3Proxy runs in a JVM of its own: its jclouds needs gson 2.8 internals (this project resolves gson
// 2.11 for BigQuery) and its later versions need jakarta.servlet/ws.rs/annotation APIs of versions that
// clash with Spark's, so it cannot share Spark's classpath. start() resolves S3Proxy's own classpath
// once with Maven (`mvn`, or $SPARKY_MVN) from a small pom it writes under /tmp/sparky/s3 (or
// $SPARKY_S3_DIR), caches it there, and starts `java org.gaul.s3proxy.Main`; its log is
// s3proxy-<port>.log there. An S3Proxy that already answers on the port (started by another JVM, or
// from a shell) is used as it is. jclouds' "filesystem" store is not used: S3A deletes "dir/" marker
// keys of folders that still hold files, and that store stalls 10 s on each (S3Proxy 2.9's
// filesystem-nio2 answers 500 instead).
//
// hadoopSettings holds the spark.hadoop.* settings that point Hadoop's S3A file system at it, for
// both s3a:// and s3:// paths; a SparkSession built with them (as SparkConf entries, or as System
// properties set before the session is created) reads and writes s3a://bucket/... here and nowhere
// else. The worker's connections to it use cloud_credentials "none" (the keys then come from these
// settings); "iam_access_keys" would point the bucket at a real AWS endpoint instead.
//
// From code:   S3Server.start(); S3Server.createBucket("bucket")
// From shell:  java -cp <project classpath> standin.S3Server [port] [bucket ...]   (runs until killed)
package standin

import com.amazonaws.auth.{AWSStaticCredentialsProvider, BasicAWSCredentials}
import com.amazonaws.client.builder.AwsClientBuilder.EndpointConfiguration
import com.amazonaws.services.s3.{AmazonS3, AmazonS3ClientBuilder}

import java.io.{File, IOException}
import java.net.{HttpURLConnection, URL}
import java.nio.charset.StandardCharsets
import java.nio.file.{Files, Paths, StandardCopyOption}
import java.util.concurrent.TimeUnit

object S3Server {

  val AccessKey: String = "sparky-s3-access"
  val SecretKey: String = "sparky-s3-secret"
  val DefaultPort: Int = 9000
  /** The newest S3Proxy on Jetty 9; it runs on Java 17 with the dependencies its own pom asks for. */
  val S3ProxyVersion: String = "2.0.0"

  /** Folder for S3Proxy's pom, cached classpath, settings and logs. */
  def workDir: String = sys.env.getOrElse("SPARKY_S3_DIR", "/tmp/sparky/s3")

  private sealed trait Running { def port: Int }
  private final case class Owned(process: Process, port: Int) extends Running
  private final case class External(port: Int) extends Running
  @volatile private var running: Option[Running] = None
  private var hookAdded = false

  /** Starts S3Proxy on localhost:port unless it is already running (then does nothing). */
  def start(port: Int = DefaultPort): Unit = synchronized {
    val alive = running.exists {
      case Owned(p, _) => p.isAlive
      case External(ext) => isS3ProxyAt(ext)
    }
    if (!alive) running = Some(if (isS3ProxyAt(port)) External(port) else launch(port))
  }

  private def launch(port: Int): Running = {
    val work = Files.createDirectories(Paths.get(workDir))
    val conf = work.resolve(s"s3proxy-$port.conf")
    write(conf.toString, Seq(
      s"s3proxy.endpoint=http://127.0.0.1:$port",
      "s3proxy.authorization=aws-v2-or-v4",
      s"s3proxy.identity=$AccessKey",
      s"s3proxy.credential=$SecretKey",
      "jclouds.provider=transient",
      s"jclouds.identity=$AccessKey",
      s"jclouds.credential=$SecretKey"
    ).mkString("", "\n", "\n"))
    val logback = work.resolve("logback.xml")
    write(logback.toString,
      """<configuration>
        |  <appender name="OUT" class="ch.qos.logback.core.ConsoleAppender">
        |    <encoder><pattern>%d{HH:mm:ss.SSS} %-5level %logger{36} - %msg%n</pattern></encoder>
        |  </appender>
        |  <logger name="org.gaul.s3proxy" level="INFO"/>
        |  <root level="WARN"><appender-ref ref="OUT"/></root>
        |</configuration>
        |""".stripMargin)
    val log = work.resolve(s"s3proxy-$port.log").toFile
    val java = Paths.get(System.getProperty("java.home"), "bin", "java").toString
    val process = new ProcessBuilder(java, "-Xmx1g", s"-Dlogback.configurationFile=$logback",
      "-cp", classpath(), "org.gaul.s3proxy.Main", "--properties", conf.toString)
      .redirectErrorStream(true)
      .redirectOutput(ProcessBuilder.Redirect.appendTo(log))
      .start()
    process.getOutputStream.close()
    if (!hookAdded) {
      Runtime.getRuntime.addShutdownHook(new Thread(() => stop()))
      hookAdded = true
    }
    val deadline = System.currentTimeMillis() + 60000
    while (!isS3ProxyAt(port)) {
      if (!process.isAlive) {
        // Lost a race for the port to another S3Proxy: use that one.
        if (isS3ProxyAt(port)) return External(port)
        throw new IllegalStateException(s"S3Proxy exited with ${process.exitValue()} on port $port; see $log")
      }
      if (System.currentTimeMillis() > deadline) {
        process.destroyForcibly()
        throw new IllegalStateException(s"S3Proxy did not answer on port $port within 60 s; see $log")
      }
      Thread.sleep(100)
    }
    Owned(process, port)
  }

  /** Stops the S3Proxy this JVM started; one found already running is left alone. */
  def stop(): Unit = synchronized {
    running.foreach {
      case Owned(p, _) =>
        p.destroy()
        if (!p.waitFor(10, TimeUnit.SECONDS)) { p.destroyForcibly(); p.waitFor(10, TimeUnit.SECONDS) }
      case External(_) =>
    }
    running = None
  }

  /** The port it runs on, or the default one when it is not running. */
  def port: Int = running.map(_.port).getOrElse(DefaultPort)

  def endpoint: String = s"http://localhost:$port"

  /** True when an S3 endpoint (S3Proxy) answers on 127.0.0.1:port: it refuses an unsigned request. */
  def isS3ProxyAt(port: Int): Boolean = try {
    val c = new URL(s"http://127.0.0.1:$port/").openConnection().asInstanceOf[HttpURLConnection]
    c.setConnectTimeout(500)
    c.setReadTimeout(3000)
    try c.getResponseCode == 403 && c.getHeaderField("x-amz-request-id") != null
    finally c.disconnect()
  } catch { case _: IOException => false }

  /** S3Proxy's classpath, resolved by Maven once and cached under workDir. */
  def classpath(): String = {
    val work = Files.createDirectories(Paths.get(workDir))
    val cache = work.resolve(s"classpath-$S3ProxyVersion.txt")
    def cached: Option[String] =
      if (!Files.exists(cache)) None
      else {
        val cp = new String(Files.readAllBytes(cache), StandardCharsets.UTF_8).trim
        val jars = cp.split(File.pathSeparator).filter(_.nonEmpty)
        if (jars.nonEmpty && jars.forall(j => new File(j).isFile)) Some(cp) else None
      }
    cached.getOrElse {
      val pom = work.resolve(s"s3proxy-$S3ProxyVersion.pom.xml")
      write(pom.toString,
        s"""<?xml version="1.0" encoding="UTF-8"?>
           |<!-- Written by standin.S3Server: S3Proxy's own classpath, kept apart from Spark's. -->
           |<project xmlns="http://maven.apache.org/POM/4.0.0">
           |  <modelVersion>4.0.0</modelVersion>
           |  <groupId>standin</groupId><artifactId>s3proxy-runtime</artifactId><version>1</version>
           |  <packaging>pom</packaging>
           |  <dependencies>
           |    <dependency><groupId>org.gaul</groupId><artifactId>s3proxy</artifactId><version>$S3ProxyVersion</version></dependency>
           |  </dependencies>
           |</project>
           |""".stripMargin)
      val out = Files.createTempFile(work, "classpath", ".txt")
      val log = work.resolve("resolve.log").toFile
      val mvn = sys.env.getOrElse("SPARKY_MVN", "mvn")
      val p = new ProcessBuilder(mvn, "-B", "-q", "-f", pom.toString, "dependency:build-classpath",
        s"-Dmdep.outputFile=$out")
        .redirectErrorStream(true).redirectOutput(log).start()
      p.getOutputStream.close()
      if (!p.waitFor(10, TimeUnit.MINUTES)) { p.destroyForcibly(); throw new IllegalStateException(s"$mvn timed out; see $log") }
      if (p.exitValue() != 0) throw new IllegalStateException(s"$mvn could not resolve S3Proxy ${S3ProxyVersion}; see $log")
      Files.move(out, cache, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
      cached.getOrElse(throw new IllegalStateException(s"no S3Proxy classpath in $cache"))
    }
  }

  private def write(path: String, text: String): Unit =
    Files.write(Paths.get(path), text.getBytes(StandardCharsets.UTF_8))

  /** An S3 client for this endpoint only (for buckets; the worker goes through S3A). */
  def client(): AmazonS3 = AmazonS3ClientBuilder.standard()
    .withEndpointConfiguration(new EndpointConfiguration(endpoint, "us-east-1"))
    .withPathStyleAccessEnabled(true)
    .withCredentials(new AWSStaticCredentialsProvider(new BasicAWSCredentials(AccessKey, SecretKey)))
    .build()

  /** Creates the bucket if it does not exist. */
  def createBucket(name: String): Unit = {
    val s3 = client()
    try if (!s3.doesBucketExistV2(name)) s3.createBucket(name) finally s3.shutdown()
  }

  /** Hadoop settings (without the spark.hadoop. prefix) pointing S3A, for s3a:// and s3://, here. */
  def hadoopConf(port: Int): Map[String, String] = Map(
    "fs.s3a.impl" -> "org.apache.hadoop.fs.s3a.S3AFileSystem",
    "fs.s3.impl" -> "org.apache.hadoop.fs.s3a.S3AFileSystem",
    "fs.AbstractFileSystem.s3a.impl" -> "org.apache.hadoop.fs.s3a.S3A",
    "fs.AbstractFileSystem.s3.impl" -> "org.apache.hadoop.fs.s3a.S3A",
    "fs.s3a.endpoint" -> s"http://localhost:$port",
    "fs.s3a.endpoint.region" -> "us-east-1",
    "fs.s3a.path.style.access" -> "true",
    "fs.s3a.connection.ssl.enabled" -> "false",
    // Only the keys below: no environment, profile or instance-metadata look-ups.
    "fs.s3a.aws.credentials.provider" -> "org.apache.hadoop.fs.s3a.SimpleAWSCredentialsProvider",
    "fs.s3a.access.key" -> AccessKey,
    "fs.s3a.secret.key" -> SecretKey,
    // Fail fast rather than retry for minutes when the stand-in is not running.
    "fs.s3a.attempts.maximum" -> "3",
    "fs.s3a.retry.limit" -> "3",
    "fs.s3a.connection.establish.timeout" -> "5000",
    "fs.s3a.connection.timeout" -> "30000"
  )

  /** The same settings as Spark conf entries (spark.hadoop.*), for the port it runs on. */
  def hadoopSettings(port: Int): Map[String, String] =
    hadoopConf(port).map { case (k, v) => s"spark.hadoop.$k" -> v }

  def hadoopSettings: Map[String, String] = hadoopSettings(port)

  /** Arguments: [port] [bucket ...]; serves until this process is killed. */
  def main(args: Array[String]): Unit = {
    val (portArg, buckets) = args.headOption.filter(a => a.nonEmpty && a.forall(_.isDigit)) match {
      case Some(p) => (p.toInt, args.drop(1).toSeq)
      case None => (DefaultPort, args.toSeq)
    }
    start(portArg)
    buckets.foreach(createBucket)
    println(s"S3 stand-in on $endpoint (log in $workDir), access key $AccessKey, secret key $SecretKey")
    hadoopSettings.toSeq.sorted.foreach { case (k, v) => println(s"  $k=$v") }
    running match {
      case Some(Owned(p, _)) => p.waitFor()
      case _ => println(s"(an S3Proxy was already running on port $portArg; leaving it as it is)")
    }
  }
}
