/*
 * Lets a stage hand out a callback before its handler exists. Arguments that arrive early are
 * buffered, then replayed in order when initCallback supplies the handler. stopCallback sets a
 * last handler, and one lock guards every change of state.
 */
package httpqueue

import java.util.concurrent.locks.ReentrantLock
import akka.stream.stage._

trait CallbackWrapper[T] extends AsyncCallback[T] {
  import java.util.concurrent.atomic._

  private[this] final val lock    = new ReentrantLock()
  private trait CallbackState
  private case class NotInitialized(list: List[T]) extends CallbackState
  private case class Initialized(f: T => Unit)     extends CallbackState
  private case class Stopped(f: T => Unit)         extends CallbackState
  private[this] val callbackState = new AtomicReference[CallbackState](NotInitialized(Nil))

  private[this] def locked(body: => Unit): Unit = {
    lock.lock()
    try body
    finally lock.unlock()
  }

  def stopCallback(f: T => Unit): Unit = locked {
    callbackState.set(Stopped(f))
  }

  def initCallback(f: T => Unit): Unit = locked {
    callbackState.getAndSet(Initialized(f)) match {
      // The buffer is built by prepending, so it is reversed to replay calls in the order they
      // came.
      case NotInitialized(l) => l.reverse.foreach(f)
    }
  }

  override def invoke(arg: T): Unit = locked {
    callbackState.get() match {
      case Initialized(cb)            => cb(arg)
      case c @ NotInitialized(l)      =>
        // buffer the argument until a callback is set
        callbackState.compareAndSet(c, NotInitialized(arg :: l))
      // After stopCallback, arguments go to the handler it was given.
      case Stopped(cb)                => cb(arg)
    }
  }

}
