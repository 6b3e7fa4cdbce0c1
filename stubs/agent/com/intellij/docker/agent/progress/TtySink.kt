// Small replacement for an outside library (the docker agent's CLI option model and tty sink)
// that cannot be had here, written from its callers.
package com.intellij.docker.agent.progress

/** Receiver of terminal output. */
interface TtySink {
  fun ttyPrint(text: String)

  /** Prints [text] in [color] using ANSI escape codes, then resets, as a line of its own. */
  fun coloredTtyPrint(text: String, color: Colors) = ttyPrint("\u001b[${color.code}m$text\u001b[0m\n")

  enum class Colors(val code: Int) { BLACK(30), RED(31), GREEN(32), YELLOW(33), BLUE(34), MAGENTA(35), CYAN(36), WHITE(37) }

  companion object {
    fun wrap(print: (String) -> Unit): TtySink = object : TtySink {
      override fun ttyPrint(text: String) = print(text)
    }
  }
}
