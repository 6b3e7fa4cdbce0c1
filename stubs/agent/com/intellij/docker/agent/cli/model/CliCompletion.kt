// Small replacement for an outside library (the docker agent's CLI option model and tty sink)
// that cannot be had here, written from its callers.
package com.intellij.docker.agent.cli.model

/** Splits option text into words and reads which options the words hold. */
class DockerRunCliValidator {
  /** Options seen, and whether the next word must be a value of the last one. */
  data class State(val present: Set<DockerCliOption>, val expectsValue: Boolean)

  /** Whitespace split; quoted parts ('..' or "..") stay in one word. */
  fun words(text: String): List<String> {
    val out = mutableListOf<String>()
    val cur = StringBuilder()
    var quote: Char? = null
    var inWord = false
    for (c in text) {
      when {
        quote != null -> if (c == quote) quote = null else cur.append(c)
        c == '"' || c == '\'' -> { quote = c; inWord = true }
        c.isWhitespace() -> { if (inWord) out += cur.toString(); cur.clear(); inWord = false }
        else -> { cur.append(c); inWord = true }
      }
    }
    if (inWord) out += cur.toString()
    return out
  }

  fun analyze(words: List<String>, options: List<DockerCliOption>): State {
    val present = LinkedHashSet<DockerCliOption>()
    var expects = false
    for (w in words) {
      if (expects) { expects = false; continue }
      if (w.startsWith("--")) {
        val o = options.find { it.name == w.substring(2).substringBefore('=') } ?: continue
        present += o
        expects = o.takesValue && '=' !in w
      } else if (w.startsWith("-")) {
        // grouped short flags: -it, or -p8080:80 with the value attached
        for (i in 1 until w.length) {
          val o = options.find { it.shortName == w[i].toString() } ?: break
          present += o
          if (o.takesValue) { expects = i == w.length - 1; break }
        }
      }
    }
    return State(present, expects)
  }

  fun analyze(text: String, options: List<DockerCliOption>): State = analyze(words(text), options)
}

class CliCompletionHelper(val docker: DockerRunCliValidator, val provider: List<DockerCliOption>) {
  /**
   * Offers the options that fit the last word of [toComplete], which ends at [offset] in [text].
   * [consumer] gets the option and the text to put in place of [toComplete].
   */
  suspend fun addCompletionVariants(
    text: String,
    offset: Int,
    toComplete: String,
    consumer: suspend (DockerCliOption, String) -> Unit,
  ) {
    val cut = toComplete.indexOfLast { it.isWhitespace() } + 1
    val keep = toComplete.substring(0, cut)
    val word = toComplete.substring(cut)
    val head = text.take(offset.coerceIn(0, text.length))
    val state = docker.analyze(head.removeSuffix(word), provider)
    if (state.expectsValue) return
    for (o in provider) {
      if (o in state.present && !o.repeatable) continue
      for (f in listOfNotNull(o.longForm, o.shortForm)) {
        if (f.startsWith(word)) consumer(o, keep + f)
      }
    }
  }
}
