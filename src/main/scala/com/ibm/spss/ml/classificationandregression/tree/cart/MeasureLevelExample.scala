/*
 * Builds a two-row local data frame and calls the DataFrameImplicits measure-level setters on it
 * in turn, printing every field's attribute after each call. The setters' results are discarded,
 * so each printout shows what all the calls so far have left on the one frame.
 */
package com.ibm.spss.ml.classificationandregression.tree.cart

import org.apache.spark.sql.SparkSession
import com.ibm.spss.ml.classificationandregression.tree.cart.common.DataFrameImplicits._

/**
 *  Example: sets the measure levels of a small local data frame and prints them after each call.
 */
object MeasureLevelExample {

  def main(args: Array[String]): Unit = {
    val spark = SparkSession.builder().master("local[1]").appName("MeasureLevelExample")
      .config("spark.ui.enabled", "false").getOrCreate()
    import spark.implicits._
    val df = Seq(("north", 1, 2.5, true, "low"), ("south", 2, 3.5, false, "high"))
      .toDF("region", "code", "income", "flag", "grade")

    def show(step: String): Unit = {
      println(step)
      // Sorting by field name keeps the printout order fixed, whatever order the attribute map
      // yields.
      df.getAttributes().toSeq.sortBy(_._1).foreach { case (name, attr) => println(s"  $name: $attr") }
    }

    df.setDefaultMeasureLevel()
    show("setDefaultMeasureLevel()")
    df.setNominalField("code")
    show("setNominalField(code)")
    df.setOrdinalFields(Array("grade"))
    show("setOrdinalFields(grade)")
    df.setContinuousFields(Array("code", "region"))
    show("setContinuousFields(code, region)")
    df.setBinaryFields("flag", "no", "yes")
    show("setBinaryFields(flag, no, yes)")
    spark.stop()
  }
}
