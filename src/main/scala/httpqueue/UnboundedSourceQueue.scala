/*
 * Builds an Akka Streams source whose materialized handle accepts elements from outside the
 * stream. Each send reaches the stage through an async callback registered in preStart and is held
 * in an unbounded buffer until downstream pulls. postStop swaps in a callback that throws on every
 * later send.
 */
package httpqueue

import scala.collection.mutable
import scala.concurrent.Future
import akka.Done
import akka.stream._
import akka.stream.scaladsl.Source
import akka.stream.stage._

class UnboundedSourceQueue[T] extends CallbackWrapper[T] {
  def send(elem: T): Unit = invoke(elem)
  /**
   * Completes at once after handing the element over, without waiting for it to be buffered or
   * emitted.
   */
  override def invokeWithFeedback(t: T): Future[Done] = { invoke(t); Future.successful(Done) }
}

object UnboundedSourceQueue {
  def fromStage[T](): Source[T, UnboundedSourceQueue[T]] = Source.fromGraph(new Stage[T])

  private class Stage[T] extends GraphStageWithMaterializedValue[SourceShape[T], UnboundedSourceQueue[T]] {
    val out = Outlet[T]("UnboundedSourceQueue.out")
    override val shape = SourceShape(out)
    override def createLogicAndMaterializedValue(attr: Attributes) = {
      val handle = new UnboundedSourceQueue[T]
      (new GraphStageLogic(shape) with OutHandler {
        private val buffer = mutable.Queue.empty[T]
        override def preStart(): Unit = handle.initCallback(getAsyncCallback[T] { e =>
          buffer.enqueue(e)
          // An element is pushed here only if a pull is already pending; otherwise it waits in the
          // buffer for onPull, so elements stay first-in, first-out.
          if (isAvailable(out)) push(out, buffer.dequeue())
        }.invoke)
        override def onPull(): Unit = if (buffer.nonEmpty) push(out, buffer.dequeue())
        override def postStop(): Unit = handle.stopCallback(_ => throw new IllegalStateException("stream stopped"))
        setHandler(out, this)
      }, handle)
    }
  }
}
