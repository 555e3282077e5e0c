/*
 * Checks the measure-level calls of DataFrameImplicits, each test on its own fresh four-column
 * frame: defaults from column types, levels set by name or by field filter, binary values kept,
 * and a non-numeric field left as it was when named continuous. Setter results are discarded, so
 * every assertion relies on the calls changing the frame they are invoked on, read back through
 * getAttributes.
 */
package com.ibm.spss.ml.classificationandregression.tree.cart

import org.apache.spark.sql.{DataFrame, SparkSession}
import org.apache.spark.sql.types.{IntegerType, StringType}
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import com.ibm.spss.ml.attribute._
import com.ibm.spss.ml.classificationandregression.tree.cart.common.DataFrameImplicits._

object DataFrameImplicitsTest {
  /**
   * Lazy and shared, so every test reuses one local session, created only when the first frame is
   * built.
   */
  lazy val spark: SparkSession = SparkSession.builder().master("local[1]").appName("DataFrameImplicitsTest")
    .config("spark.ui.enabled", "false").getOrCreate()
}

class DataFrameImplicitsTest {

  private def frame(): DataFrame = {
    val spark = DataFrameImplicitsTest.spark
    import spark.implicits._
    Seq(("a", 1, 2.0, true), ("b", 2, 3.0, false)).toDF("s", "i", "d", "b")
  }

  private def attr(df: DataFrame, name: String): Attribute = df.getAttributes()(name)

  @Test
  def defaultLevelsFollowTypesAndKeepSetLevels(): Unit = {
    val df = frame()
    // Setting i first lets the test show that the default pass keeps a level already set instead
    // of replacing it.
    df.setOrdinalField("i")
    df.setDefaultMeasureLevel()
    val attrs = df.getAttributes()
    assertEquals(Set("s", "i", "d", "b"), attrs.keySet)
    assertTrue(attrs("s").isInstanceOf[NominalAttribute])
    assertTrue(attrs("d").isInstanceOf[NumericAttribute])
    assertTrue(attrs("b").isInstanceOf[BinaryAttribute])
    assertEquals(Some(true), attrs("i").asInstanceOf[NominalAttribute].isOrdinal)
    assertEquals(Some("d"), attrs("d").name)
  }

  @Test
  def levelsSetByNameAndByFilter(): Unit = {
    val df = frame()
    // Before any setter runs, a field has no resolved attribute.
    assertEquals(UnresolvedAttribute, attr(df, "i"))
    df.setNominalField("i")
    assertTrue(attr(df, "i").isNominal)
    assertEquals(None, attr(df, "i").asInstanceOf[NominalAttribute].isOrdinal)
    df.setContinuousField("i")
    assertTrue(attr(df, "i").isNumeric)
    df.setOrdinalFilter(_.dataType == IntegerType)
    assertEquals(Some(true), attr(df, "i").asInstanceOf[NominalAttribute].isOrdinal)
    df.setNominalFilter(_.dataType == StringType)
    assertTrue(attr(df, "s").isNominal)
    df.setContinuousFilter(_.name == "d")
    assertTrue(attr(df, "d").isNumeric)
    // b matched none of the filters, so it stays unresolved.
    assertEquals(UnresolvedAttribute, attr(df, "b"))
  }

  @Test
  def binaryFieldKeepsItsValues(): Unit = {
    val df = frame()
    df.setBinaryFields("b", "no", "yes")
    assertEquals(Some(Seq("no", "yes")), attr(df, "b").asInstanceOf[BinaryAttribute].values.map(_.toSeq))
  }

  @Test
  def nonNumericFieldNamedForContinuousKeepsItsMetadata(): Unit = {
    val df = frame()
    df.setNominalField("s")
    df.setContinuousFields(Array("s", "i"))
    assertTrue(attr(df, "s").isNominal)
    assertTrue(attr(df, "i").isNumeric)
  }
}
