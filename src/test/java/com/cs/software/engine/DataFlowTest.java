package com.cs.software.engine;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.cs.software.api.MessageIntf;
import com.cs.software.api.ServicesIntf;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * Unit tests of Message and DataFlowMessage step bookkeeping, routing and params, and of the
 * template filling and function params of DataFlowServiceBase, through a TemplateService subclass
 * whose runService returns its message unchanged.
 */
class DataFlowTest {

  /** A user's service on the base: fills ${field} from the message's params. */
  static class TemplateService extends DataFlowServiceBase {
    private static final long serialVersionUID = 1L;

    public MessageIntf runService() {
      return message;
    }

    public ServicesIntf cloneService() {
      return new TemplateService();
    }

    @Override
    public String convertTemplateMessage(MessageIntf aMsg, String aTemplate, List<String> aFields) {
      String text = aTemplate;
      for (String field : aFields) {
        // Each listed field's ${field} placeholder is replaced by String.valueOf of the param, so
        // a missing param becomes "null".
        text = text.replace("${" + field + "}", String.valueOf(aMsg.getParam(field)));
      }
      return text;
    }
  }

  @Test
  void messageMovesThroughStepsAcrossFlows() {
    Message msg = new Message();
    msg.setCurrentDataFlow("A");
    msg.setCurrentStepNumber(3);
    // Entering flow B records where it came from: flow A at step 3 gives the parent path ".3;B"
    // and the parent A.
    msg.setCurrent("B", "load", 5, 6, 9, "S", "job-1");
    assertEquals(".3;B", msg.getDataFlowParentStepNumber());
    assertEquals("A", msg.getDataFlowParent());
    // Moving from B at step 5 into C appends ".5;C", and the step just left, 5, becomes the prior
    // step.
    msg.setCurrent("C", "send", 7, 8, 9, "S", "job-1");
    assertEquals(".3;B.5;C", msg.getDataFlowParentStepNumber());
    assertEquals(5, msg.getPriorStepNumber());

    msg.setErrorCode(0);
    // True builds the copy for the next step: current step 7 of C becomes its prior step, error
    // code 0 makes the prior service a pass, and the parent path is carried over.
    Message forwarded = new Message(msg, true);
    assertEquals(7, forwarded.getPriorStepNumber());
    assertEquals("C", forwarded.getPriorDataFlow());
    assertEquals(true, forwarded.isPriorServicePass());
    assertEquals(".3;B.5;C", forwarded.getDataFlowParentStepNumber());
    // False builds a resend of the same step, so the current step 7 and next status step 8 are
    // kept.
    Message resent = new Message(msg, false);
    assertEquals(7, resent.getCurrentStepNumber());
    assertEquals(8, resent.getNextStatusStepNumber());
  }

  @Test
  void routeFollowsPassOrFailStatus() {
    Message msg = new Message();
    msg.setErrorCode(0);
    // With no route set, a passing message stays in process.
    assertEquals(Message.ROUTE_INPROCESS, msg.getRoute());
    msg.setRoute(true, Message.ROUTE_MESSAGE);
    msg.setErrorCode(0);
    assertEquals(Message.ROUTE_MESSAGE, msg.getRoute());
    // The route set with true applies only while the error code is 0; with error 5 the message
    // falls back to in process and still counts as complete.
    msg.setErrorCode(5);
    assertEquals(Message.ROUTE_INPROCESS, msg.getRoute());
    assertEquals(true, msg.isMessageComplete());
  }

  @Test
  void dataFlowMessageReadsIdsAsNumbersAndResetKeepsOtherParams() {
    DataFlowMessage msg = new DataFlowMessage();
    msg.setDataFlowWorkflowId(true, "42");
    msg.setDataFlowQueueId("queue");
    msg.setParam("order", "A-1");
    msg.setPassedStatus(true);
    // The workflow id is stored as text and read back as a Long.
    assertEquals(42L, msg.getDataFlowWorkflowId(true));
    // resetMessage clears the workflow id, queue id and pass status but keeps ordinary params such
    // as order.
    msg.resetMessage();
    assertNull(msg.getDataFlowWorkflowId(true));
    assertNull(msg.getDataFlowQueueId());
    assertEquals(false, msg.isPassedStatus());
    assertEquals("A-1", msg.getParam("order"));
    msg.setDataFlowWorkflowId(false, "not a number");
    // An id that is not a number is accepted when set and fails only when read.
    assertThrows(NumberFormatException.class, () -> msg.getDataFlowWorkflowId(false));
  }

  @Test
  void resentCopyKeepsPriorStepAndResetClearsFailedReason() {
    Message msg = new Message();
    msg.setCurrent("A", "svcOne", 1, 2, 3, "S", "job-1");
    msg.setCurrent("A", "svcTwo", 2, 3, 4, "S", "job-1");
    Message resent = new Message(msg, false);
    // The resent copy's prior step is the step before the current one: svcOne at step 1 of flow A.
    assertEquals(List.of("A", "svcOne", 1), List.of(resent.getPriorDataFlow(), resent.getPriorService(), resent.getPriorStepNumber()));
    DataFlowMessage dataFlowMsg = new DataFlowMessage();
    dataFlowMsg.setParam(DataFlowMessage.DF_FAILEDREASONCODE_ID, "9");
    // A failed reason code param of "9" reads back as 9, and resetMessage clears it.
    assertEquals(9L, dataFlowMsg.getDataFlowReasonCodeId(false));
    dataFlowMsg.resetMessage();
    assertNull(dataFlowMsg.getDataFlowReasonCodeId(false));
  }

  @Test
  void serviceFillsTemplateThroughItsWorkerService() throws Exception {
    Message msg = new Message();
    msg.setParam("template", "Order ${id} for ${name}");
    msg.setParam("fields", "name;id");
    msg.setParam("name", "Ann");
    msg.setParam("id", 7);
    TemplateService service = new TemplateService();
    // The second TemplateService is the worker that convertTemplate goes through.
    service.init(null, new TemplateService(), msg);
    // Fields are listed with ";" in any order; an empty list returns the template unchanged.
    assertEquals("Order 7 for Ann", service.convertTemplate(msg, "template", "fields"));
    msg.setParam("fields", "");
    assertEquals("Order ${id} for ${name}", service.convertTemplate(msg, "template", "fields"));
  }

  @Test
  void functionParamsReplaceTheEarlierList() throws Exception {
    TemplateService service = new TemplateService();
    service.setFunctionParams(List.of(Map.of("a", 1), Map.of("b", 2)), "pool");
    service.setFunctionParams(List.of(Map.of("c", 3)), "pool");
    // The second call replaces the earlier list instead of adding to it.
    assertEquals(List.of(Map.of("c", 3)), service.paramList);
  }
}
