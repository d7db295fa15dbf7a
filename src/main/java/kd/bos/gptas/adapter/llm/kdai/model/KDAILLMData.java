/*
 * Holds one chunk of output from the AI model service: a sequence number, the processed content, a
 * stream flag, a chat session id, an end-of-stream flag, the model's accumulated raw output and a
 * task id. Apart from accessors, the only logic is appending raw output chunks and a text form
 * that hides null strings.
 */
package kd.bos.gptas.adapter.llm.kdai.model;

import java.io.Serializable;

/**
 * AI大模型服务返回数据
 */
public class KDAILLMData implements Serializable {
   /**
    * 数据序号
    */
   private int seqNo;

   /**
    * 优化后的内容
    */
   private String jsonValue;

   /**
    * 是否为流式数据
    */
   private boolean isStream;

   /**
    * 会话id
    */
   private String chatSessionId;

   /**
    * 是否是streamNext()的最后一组数据
    */
   private boolean isEnd;
   /**
    * 大模型实际返回值的拼接内容
    */
   private String llmValue;
   /**
    * taskId
    */
   private String taskId;

   public KDAILLMData() {
   }

   /**
    * Appends a chunk to llmValue; when nothing is stored yet the chunk is kept as is, so calls
    * with "ab" and then "c" leave "abc" with no leading "null" text. A null chunk on an empty
    * value leaves it null, but a null chunk after text appends the word null.
    */
   public void concatLLMValue(String llmValue) {
      this.llmValue = this.llmValue == null ? llmValue : this.llmValue + llmValue;
   }

   public int getSeqNo() {
      return seqNo;
   }

   public void setSeqNo(int seqNo) {
      this.seqNo = seqNo;
   }

   public String getJsonValue() {
      return jsonValue;
   }

   public void setJsonValue(String jsonValue) {
      this.jsonValue = jsonValue;
   }

   public boolean isStream() {
      return isStream;
   }

   /**
    * The setter is named setStream and the getter isStream, matching the boolean field isStream
    * without its prefix.
    */
   public void setStream(boolean stream) {
      isStream = stream;
   }

   public String getChatSessionId() {
      return chatSessionId;
   }

   public void setChatSessionId(String chatSessionId) {
      this.chatSessionId = chatSessionId;
   }

   public boolean isEnd() {
      return isEnd;
   }

   public void setEnd(boolean end) {
      isEnd = end;
   }

   public String getLlmValue() {
      return llmValue;
   }

   public void setLlmValue(String llmValue) {
      this.llmValue = llmValue;
   }

   public String getTaskId() {
      return taskId;
   }

   public void setTaskId(String taskId) {
      this.taskId = taskId;
   }

   @Override
   public String toString() {
      // seqNo, isStream and isEnd are primitives and always printed; the string fields appear only
      // when non-null.
      final StringBuilder sb =
         new StringBuilder("KDAILLMData{");
      sb.append("seqNo=").append(seqNo);
      if (this.jsonValue != null) {
         sb.append(", jsonValue='").append(this.jsonValue).append('\'');
      }
      sb.append(", isStream=").append(isStream);
      if (this.chatSessionId != null) {
         sb.append(", chatSessionId='").append(this.chatSessionId).append('\'');
      }
      sb.append(", isEnd=").append(isEnd);
      if (this.llmValue != null) {
         sb.append(", llmValue='").append(this.llmValue).append('\'');
      }
      if (this.taskId != null) {
         sb.append(", taskId='").append(this.taskId).append('\'');
      }
      sb.append('}');
      return sb.toString();
   }
}
