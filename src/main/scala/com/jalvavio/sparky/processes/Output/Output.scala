/*
 * Chooses an Output implementation from a process record's processing type and its "output_type"
 * parameter, and gives each implementation lazily computed connection parameters, refresh type and
 * query.
 */
package com.jalvavio.sparky.processes.Output

import com.jalvavio.sparky.CaseClasses.ProcessRecord
import com.jalvavio.sparky.Utils.ProcessExecution
import com.jalvavio.sparky.Utils.HubTableCheck
import play.api.libs.json._

object Output {
  def apply(process: ProcessRecord): Output = {
    val outputType = (process.parameters \ "output_type").asOpt[String].getOrElse(throw new Exception("Undefined output type"))
    (process.processingType, outputType) match {
      // Cases match in order, so output type "virtual" wins over any processing type; e.g.
      // ("stream","virtual") yields OutputVirtual, not OutputStream.
      case (_, "virtual") => new OutputVirtual(process)
      case ("stream",_) => new OutputStream(process)
      case ("batch","event") => new OutputStream(process)
      case ("batch","table") => new OutputTable(process)
      case ("batch","file") => new OutputFile(process)
      case _ => throw new Exception(s"Unsupported processing type ${process.processingType} and output type ${outputType}")
    }
  }
}

trait Output extends ProcessExecution with HubTableCheck {

  lazy val connectionParametersRaw: JsValue = getConnectionParameters((process.parameters \ "connection_id").as[Int])
  lazy val refreshType: String = process.refreshType.get
  /**
   * Being lazy, hubTableCheck runs once, on first access, before the query is read; a missing
   * query then throws.
   */
  lazy val query: String = {hubTableCheck(); (process.parameters \ "query").asOpt[String].getOrElse(throw new Exception("Output query not defined"))}

}
