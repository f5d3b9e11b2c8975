// Stand-in for the Kafka cluster the worker reads from and writes to: a real Apache Kafka 3.4.1 broker
// (the kafka-clients version Spark 3.5.3 brings), one node in KRaft mode acting as broker and controller,
// on localhost. The client listener is PLAINTEXT on `port`; the controller listener takes a free port.
// The log dir is wiped and formatted anew on each start. Topics are auto-created (1 partition by default)
// or created by callers with AdminClient.
//   From a test:  standin.KafkaBroker.start()              (idempotent within a JVM; bootstrap localhost:9092)
//   From a shell: java <java.opens> -cp <classpath> standin.KafkaBroker [port] [logDir]   (runs until killed)
package standin

import kafka.server.{KafkaConfig, KafkaRaftServer}
import kafka.tools.StorageTool
import org.apache.kafka.clients.admin.{AdminClient, AdminClientConfig}
import org.apache.kafka.common.Uuid
import org.apache.kafka.common.utils.{Time, Utils}
import org.apache.kafka.server.common.MetadataVersion

import java.io.{File, PrintStream, OutputStream}
import java.net.ServerSocket
import java.util.Properties
import java.util.concurrent.TimeUnit

object KafkaBroker {
  private var server: Option[KafkaRaftServer] = None

  def start(port: Int = 9092, logDir: String = "/tmp/sparky/kafka"): Unit = synchronized {
    if (server.isEmpty) {
      val controllerPort = { val s = new ServerSocket(0); try s.getLocalPort finally s.close() }
      val props = new Properties()
      Map(
        "process.roles" -> "broker,controller",
        "node.id" -> "1",
        "controller.quorum.voters" -> s"1@localhost:$controllerPort",
        "listeners" -> s"PLAINTEXT://localhost:$port,CONTROLLER://localhost:$controllerPort",
        "advertised.listeners" -> s"PLAINTEXT://localhost:$port",
        "listener.security.protocol.map" -> "PLAINTEXT:PLAINTEXT,CONTROLLER:PLAINTEXT",
        "controller.listener.names" -> "CONTROLLER",
        "inter.broker.listener.name" -> "PLAINTEXT",
        "log.dirs" -> logDir,
        "num.partitions" -> "1",
        "auto.create.topics.enable" -> "true",
        "offsets.topic.replication.factor" -> "1",
        "offsets.topic.num.partitions" -> "1",
        "transaction.state.log.replication.factor" -> "1",
        "transaction.state.log.min.isr" -> "1",
        "group.initial.rebalance.delay.ms" -> "0"
      ).foreach { case (k, v) => props.put(k, v) }
      val config = KafkaConfig.fromProps(props)

      Utils.delete(new File(logDir))
      val quiet = new PrintStream(OutputStream.nullOutputStream())
      val meta = StorageTool.buildMetadataProperties(Uuid.randomUuid().toString, config)
      if (StorageTool.formatCommand(quiet, Seq(logDir), meta, MetadataVersion.latest(), false) != 0)
        throw new IllegalStateException(s"Could not format the Kafka log dir $logDir")

      val raft = new KafkaRaftServer(config, Time.SYSTEM, None)
      raft.startup()
      server = Some(raft)
      sys.addShutdownHook(stop())
      awaitReady(port)
    }
  }

  /** Stops the broker started in this JVM, if any (its log dir stays until the next start). */
  def stop(): Unit = synchronized {
    server.foreach { s => s.shutdown(); s.awaitShutdown() }
    server = None
  }

  /** Waits until the broker answers metadata requests on its client listener. */
  private def awaitReady(port: Int): Unit = {
    val props = new Properties()
    props.put(AdminClientConfig.BOOTSTRAP_SERVERS_CONFIG, s"localhost:$port")
    val admin = AdminClient.create(props)
    try admin.describeCluster().nodes().get(60, TimeUnit.SECONDS)
    finally admin.close()
  }

  def main(args: Array[String]): Unit = {
    val port = args.headOption.map(_.toInt).getOrElse(9092)
    val logDir = args.lift(1).getOrElse("/tmp/sparky/kafka")
    start(port, logDir)
    println(s"Kafka broker (KRaft) listening on localhost:$port, log dir $logDir")
    server.foreach(_.awaitShutdown())
  }
}
