/*
 * Lets Kotlin's Grouping operations such as eachCount, fold and aggregate bucket classic activity
 * file summaries by a composite key. Each call to sourceIterator reads the source again.
 */
package com.evtedor.training

import kotlin.collections.Grouping

internal class ClassicActivityFileKeyGrouping(
        private val source: Iterable<DirectWatchPlugin.ClassicActivityFileSummary>,
      ) : Grouping<DirectWatchPlugin.ClassicActivityFileSummary, String> {
        override fun sourceIterator(): Iterator<DirectWatchPlugin.ClassicActivityFileSummary> {
          return source.iterator()
        }

        override fun keyOf(element: DirectWatchPlugin.ClassicActivityFileSummary): String {
          // For example, type 3, subtype 1, detailType 2 and version 5 give "3/1/2/v5", and
          // summaries equal in all four fields share a bucket.
          return "${element.type}/${element.subtype}/${element.detailType}/v${element.version}"
        }
      }
