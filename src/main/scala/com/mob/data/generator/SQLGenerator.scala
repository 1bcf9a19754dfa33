/*
 * Each generator returns one SQL string, with its parts joined by UNION_ALL.
 */
package com.mob.data.generator

object SQLGenerator {
  val UNION_ALL = "\n union all \n"
}

trait SQLGenerator {
  def UNION_ALL: String = SQLGenerator.UNION_ALL

  def generate(): String
}
