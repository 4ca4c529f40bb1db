/*
 * Holds the static state and helpers shared across the game: a built-in text table, a save record
 * kept in one RecordStore record, a packed resource file read whole into memory, a 50-slot
 * least-recently-used image cache, and helpers for growing arrays, replacing tokens and drawing.
 * Most images are decoded straight from the resource blob. Images 43 and 44 are stored in a
 * compact indexed form, recoloured from variantSeed and rebuilt as a PNG in memory by
 * loadImageBytes and encodePng. The CRC helpers share one running register that each finishCrc
 * call both reads and resets. init must run before the rest: it fills saveBuffer from the record
 * store, and the first byte of saveBuffer then picks which string resource loadResourceStrings
 * reads.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

public class GameResources
{
  public static byte gameMode = -1;

  public static Image splashImage;

  public static Image logoImage;

  public static byte splashStage;

  public static long startTime;

  /**
   * Built-in display strings indexed by text id, which getText returns. The same wording appears
   * at more than one index, so callers must pick entries by id and not by text. Entries holding
   * tokens such as <num>, <total> or <name> are meant to be filled with replaceAll or
   * replaceWithInt before drawing.
   */
  public static String[] texts =
  {

      "\u8FD4\u56DE", "\u9000\u51FA", "\u9009\u62E9", "\u786E\u5B9A", "\u4FDD\u5B58",
      "\u8F7D\u5165", "\u53D6\u6D88", "\u6682\u505C", "\u7EE7\u7EED", "\u662F",
      "\u5426", "\u83DC\u5355", "\u79FB\u52A8", "\u505C\u6B62", "\u5F00\u59CB", "\u7ED3\u675F", "\u5220\u9664",
      "\u64A4\u9500", "\u66F2\u7EBF", "\u753B\u7EBF\u5DE5\u5177", "\u64E6\u9664", "\u7F29\u653E",
      "\u64AD\u653E", "\u8BBE\u7F6E", "\u5220\u9664", "\u505C\u6B62", "\u6682\u505C", "\u4FDD\u5B58",
      "\u8F7D\u5165", "\u58F0\u97F3", "\u5220\u9664\u6240\u6709", "\u8FD4\u56DE\u83DC\u5355", "\u539F\u521B\u7EBF\u8DEF",
      "\u4EFB\u52A1\u6311\u6218", "\u5E2E\u52A9", "\u9009\u9879", "\u58F0\u97F3\uFF1A\u5F00",
      "\u58F0\u97F3\uFF1A\u5173", "\u80CC\u666F\uFF1A\u5F00", "\u80CC\u666F\uFF1A\u5173", "\u80CC\u666F\u7F51\u683C\uFF1A\u5F00",
      "\u80CC\u666F\u7F51\u683C\uFF1A\u5173", "\u4FE1\u606F\uFF1A\u5F00",
      "\u4FE1\u606F\uFF1A\u5173", "\u4F60\u7684\u540D\u5B57", "\u5173\u4E8E", "\u5236\u4F5C\u4EBA\u5458",
      "\u7B80\u8981\u64CD\u4F5C", "\u7EBF\u8DEF\u7F16\u8F91\u5668", "\u753B\u7EBF\u5DE5\u5177", "\u4EFB\u52A1\u6A21\u5F0F",
      "\u63D0\u793A", "\u7B80\u4ECB\u4E0E\u89C4\u5219", "\u5206\u4EAB\u4F60\u7684\u7EBF\u8DEF\u56FE",
      "\u56E0\u7279\u7F51", "\u84DD\u7259", "\u53D1\u9001\u4F60\u7684\u7EBF\u8DEF\u56FE", "\u63A5\u6536\u7EBF\u8DEF\u56FE",
      "\u6700\u4F73\u7EBF\u8DEF\u56FE", "\u6700\u65B0\u7EBF\u8DEF\u56FE", "\u67E5\u627E\u7EBF\u8DEF\u56FE",
      "***** \u4EE4\u4EBA\u79F0\u7EDD!!!", "**** \u5F88\u6709\u60F3\u6CD5", "*** \u633A\u6709\u610F\u601D", "** \u8FD8\u4E0D\u9519",
      "* \u592A\u60E8\u4E86", "\u9519\u8BEF\u7684\u8BC4\u5206",
      "\u8BED\u8A00", "\u4E0A\u4F20\u7EBF\u8DEF\u56FE",
      "\u4E0E\u670B\u53CB\u5206\u4EAB\u4F60\u7684\u7EBF\u8DEF\u56FE\u65F6\uFF0C\u53D1\u9001\u7684\u7EBF\u8DEF\u56FE\u662F\u7EBF\u8DEF\u56FE\u6863\u6848\u4E2D\u4F60\u4FDD\u5B58\u8FC7\u7684\u7EBF\u8DEF\u56FE\u3002",
      "\u5728\u5206\u4EAB\u4F60\u7684\u7EBF\u8DEF\u56FE\u524D\uFF0C\u4E3A\u786E\u4FDD\u8054\u7F51\u529F\u80FD\u80FD\u591F\u6B63\u5E38\u4F7F\u7528\uFF0C\u8BF7\u5148\u5C06\u624B\u673A\u7684\u8054\u7F51\u6A21\u5F0F\u8BBE\u5B9A\u4E3ACmnet",
      "\u8054\u7F51\u8BBE\u5B9A\u63D0\u793A", "\u897F\u73ED\u7259\u8BED", "www.game.example",
      "\u7EBF\u8DEF\u56FE\u540D\u79F0", "\u7EBF\u8DEF\uFF1A", "\u4F5C\u8005\uFF1A", "\u4F60\u60F3\u7ED9\u8FD9\u4E2A\u7EBF\u8DEF\u56FE\u8BC4\u5206\u4E48\uFF1F",
      "\u611F\u8C22\u4F60\u7684\u8BC4\u5206\u3002", "\u611F\u8C22\u5206\u4EAB\u4F60\u7684\u7EBF\u8DEF\u56FE\u3002",
      "\u8FD9\u4E2A\u7EBF\u8DEF\u56FE\u540D\u5DF2\u88AB\u4F7F\u7528\u6216\u4E0D\u53EF\u7528\u3002\u8BF7\u6362\u4E00\u4E2A\u8BD5\u8BD5\u3002",
      "\u8FD9\u4E2A\u7528\u6237\u540D\u5DF2\u88AB\u4F7F\u7528\u6216\u4E0D\u53EF\u7528\u3002\u8BF7\u6362\u4E00\u4E2A\u8BD5\u8BD5\u3002",
      "\u5F53\u4F60\u4ECE\u7F51\u4E0A\u4E0B\u8F7D\u5B8C\u4E00\u4E2A\u7EBF\u8DEF\u56FE\u540E\uFF0C\u53EF\u4EE5\u7ED9\u5B83\u8BC4\u5206\u30025\u9897\u661F\u662F\u6700\u9AD8\u7B49\u7EA7\u3002\u53EA\u6709\u4F60\u7684\u6700\u540E\u4E00\u6B21\u8BC4\u5206\u4F1A\u88AB\u8BB0\u5F55\u3002\u5206\u4EAB\u4F60\u7684\u539F\u521B\u7EBF\u8DEF\u56FE\uFF0C\u770B\u770B\u4F60\u662F\u5426\u4E5F\u662F\u6B64\u4E2D\u9AD8\u624B\u3002",
      "\u6CA1\u6709\u5DF2\u88AB\u5206\u4EAB\u7684\u7EBF\u8DEF\u56FE\u3002", "<total>\u9875\u4E2D\u7684\u7B2C<num>\u9875", "\u4E0A\u4E00\u9875", "\u4E0B\u4E00\u9875", "\u7968\u6570\uFF1A<num>", "\u4F5C\u8005\uFF1A<name>",
      "\u6309<*>\u952E\u6216<#>\u952E\u6765\u9009\u62E9\u4F60\u60F3\u4F7F\u7528\u7684\u7EBF\u8DEF\u7F16\u8F91\u5668\uFF0C\u9009\u4E2D\u7684\u56FE\u6807\u4F1A\u53D8\u4EAE\u3002\n\n\u53CC\u51FB<5>\u952E\u91CA\u653E\u753B\u7EBF\u5DE5\u5177\u3002\n\n\u524D4\u79CD\u753B\u7EBF\u5DE5\u5177\u753B\u51FA\u7684\u90FD\u662F\u53CC\u5C42\u7EBF\uFF0C\u7531\u9ED1\u8272\u7EBF\u548C\u53E6\u4E00\u79CD\u5F69\u7EBF\u7EC4\u6210\u3002\u5982\u679C\u4ECE\u5DE6\u5230\u53F3\u753B\u7EBF\uFF0C\u9ED1\u8272\u7EBF\u5C06\u5728\u5F69\u7EBF\u4E0A\u65B9\uFF0C\u5C31\u8C61\u5730\u9762\u4E00\u6837\u3002\u5982\u679C\u4ECE\u53F3\u5230\u5DE6\u753B\u7EBF\uFF0C\u90A3\u4E48\u9ED1\u8272\u7EBF\u5C06\u5728\u5F69\u7EBF\u4E0B\u65B9\uFF0C\u5C31\u8C61\u5C4B\u9876\u4E00\u6837\u3002\u4F2F\u5E0C\u78B0\u5230\u5F69\u7EBF\u7684\u4E00\u9762\u5C31\u4F1A\u6389\u843D\u3002\n\n\u7EFF\u8272\u80CC\u666F\u7EBF\u4E0D\u4F1A\u78B0\u5230\u80CC\u666F\u5C42\u548C\u88C5\u9970\u5C42\u3002\u53EF\u4EE5\u7528\u5B83\u4EEC\u6765\u88C5\u9970\u4F60\u7684\u7EBF\u8DEF\u56FE\u3002\n\n\u6309\u201C\u64AD\u653E\u201D\u952E\uFF0C\u53EF\u4EE5\u67E5\u770B\u753B\u7EBF\u5C0F\u4EBA\u4F2F\u5E0C\u5728\u4F60\u521B\u9020\u7684\u7EBF\u8DEF\u4E0A\u6ED1\u884C\u3002\u6309\u201C\u505C\u6B62\u201D\u952E\u8FD4\u56DE\u7EBF\u8DEF\u7F16\u8F91\u5668\u7EE7\u7EED\u7ED8\u5236\u7EBF\u8DEF\u3002",
      "\u64A4\u9500=\u64A4\u9500\u4E0A\u6B21\u64CD\u4F5C\u3002\u518D\u6B21\u9009\u4E2D\u53EF\u6062\u590D\u4E0A\u6B21\u64CD\u4F5C\u3002\n\n\u66F2\u7EBF=\u9009\u4E2D\u4E00\u6BB5\u7EBF\u8DEF\uFF0C\u6309<5>\u952E\u6267\u884C\u201C\u66F2\u7EBF\u201D\u64CD\u4F5C\uFF0C\u8FDE\u63A5\u7EBF\u4F1A\u81EA\u52A8\u53D8\u6210\u66F2\u7EBF\u3002\n\n\u753B\u7EBF\u5DE5\u5177=\u753B\u7EBF\u5DE5\u5177\u7528\u6765\u753B\u51FA\u76F4\u7EBF\u3002\u6309<5>\u952E\u5F00\u59CB\u753B\u7EBF\u3002\u4F7F\u7528\u5BFC\u822A\u952E\u6216<2>,<8>,<4>,<6>\u952E\u6765\u4E0A\u4E0B\u5DE6\u53F3\u79FB\u52A8\u5149\u6807\u3002\u4F7F\u7528\u5BFC\u822A\u952E\u6216\u6309<1>,<3>,<7>,<9>\u952E\u6765\u5BF9\u89D2\u7EBF\u65B9\u5411\u79FB\u52A8\u5149\u6807\u3002\u7136\u540E\u518D\u6309<5>\u952E\u6765\u4E2D\u6B62\u753B\u7EBF\u3002\u53CC\u51FB<5>\u952E\u91CA\u653E\u94C5\u7B14\u56FE\u6807\u3002\u5C06\u52A0\u4EAE\u5149\u6807\u79FB\u81F3\u201C\u753B\u7EBF\u5DE5\u5177\u201D\u53EF\u4EE5\u67E5\u770B\u5DE5\u5177\u83DC\u5355\u3002\n\n\u64E6\u9664=\u6A61\u76AE\u64E6\u53EF\u4EE5\u5220\u9664\u7EBF\u8DEF\u4E2D\u7684\u7EBF\u6BB5\u3002\u5C06\u5149\u6807\u79FB\u81F3\u67D0\u4E2A\u7EBF\u6BB5\u7136\u540E\u6309<5>\u952E\u3002\n\n\u7F29\u653E=\u6309\u65B9\u5411\u952E\u4E0A\u6216<2>\u952E\u6765\u653E\u5927\uFF0C\u6309\u65B9\u5411\u952E\u4E0B\u6216<8>\u952E\u6765\u7F29\u5C0F\u30022\u79CD\u6A21\u5F0F\u5747\u5168\u5C4F\u663E\u793A\u3002\n\n\u64AD\u653E=\u6309\u64AD\u653E\u952E\u6216\u5FEB\u6377\u952E<0>\u5207\u6362\u5230\u6F14\u793A\u6A21\u5F0F\u3002\u9664\u975E\u8BBE\u7F6E\u8FC7\u6807\u8BB0\uFF0C\u5426\u5219\u4F2F\u5E0C\u90FD\u4F1A\u9A7E\u96EA\u6A47\u4ECE\u7EA2\u8272\u7684\u201CS\u201D\u8D77\u70B9\u5F00\u59CB\u6ED1\u884C\u3002\n\n\u8BBE\u7F6E\u6807\u8BB0=\u5728\u64AD\u653E\u6A21\u5F0F\u6682\u505C\u540E\uFF0C\u6309\u201C\u8BBE\u7F6E\u6807\u8BB0\u201D\u6309\u94AE\u53EF\u4EE5\u4FDD\u5B58\u4F2F\u5E0C\u5F53\u524D\u7684\u4F4D\u7F6E\u548C\u901F\u5EA6\u3002\u5F53\u4E0B\u4E00\u6B21\u9009\u62E9\u201C\u64AD\u653E\u201D\u65F6\uFF0C\u4F2F\u5E0C\u4F1A\u4ECE\u6807\u8BB0\u70B9\u5904\u5F00\u59CB\u7EE7\u7EED\u6ED1\u884C\uFF0C\u800C\u4E0D\u662F\u4ECE\u8D77\u70B9\u5F00\u59CB\u3002\u518D\u6309\u4E00\u6B21\u6309\u94AE\uFF0C\u53EF\u5220\u9664\u6807\u8BB0\u3002\n\n\u505C\u6B62=\u505C\u6B62\u64AD\u653E\u6A21\u5F0F\u5E76\u7ACB\u5373\u8FD4\u56DE\u7EBF\u8DEF\u7F16\u8F91\u5668\u7EE7\u7EED\u7ED8\u5236\u7EBF\u8DEF\u3002\n\n\u6682\u505C=\u5728\u64AD\u653E\u6A21\u5F0F\u6309\u6B64\u6309\u94AE\u53EF\u4F7F\u4F2F\u5E0C\u505C\u6B62\u6ED1\u884C\uFF0C\u6B64\u65F6\u4F60\u53EF\u4EE5\u8BBE\u7F6E\u6807\u8BB0\u6216\u8005\u7EE7\u7EED\u7ED8\u5236\u7EBF\u8DEF\u3002\n\n\u4FDD\u5B58/\u8F7D\u5165=\u6309\u4E0B\u4FDD\u5B58\u6309\u94AE\u53EF\u4EE5\u4FDD\u5B58\u4F60\u5F53\u524D\u7684\u7EBF\u8DEF\u56FE\u5230\u6307\u5B9A\u7684\u8BB0\u5F55\u6761\u3002\u6309\u4E0B\u8F7D\u5165\u6309\u94AE\u53EF\u4EE5\u8F7D\u5165\u4EFB\u610F\u5DF2\u4FDD\u5B58\u7684\u7EBF\u8DEF\u56FE\u3002\n\n\u58F0\u97F3=\u53EF\u4EE5\u9009\u62E9\u4F2F\u5E0C\u5728\u64AD\u653E\u6A21\u5F0F\u6ED1\u884C\u65F6\u662F\u5426\u53EA\u6709\u97F3\u6548\uFF0C\u53EA\u6709\u97F3\u4E50\u6216\u6CA1\u6709\u58F0\u97F3\u3002\n\n\u5220\u9664\u6240\u6709=\u64E6\u9664\u5F53\u524D\u5C4F\u5E55\u4E0A\u6240\u6709\u7684\u7EBF\u8DEF\u3002\u4F46\u6C38\u4E45\u9884\u7559\u7684\u7EBF\u8DEF\u5C06\u4E0D\u88AB\u64E6\u9664\u3002\n\n\u8FD4\u56DE\u83DC\u5355=\u4ECE\u7EBF\u8DEF\u7F16\u8F91\u5668\u8FD4\u56DE\u5230\u4E3B\u83DC\u5355\u9875\u9762\u3002",
      "\u6309\u4E0B\u5BF9\u5E94\u7684\u6570\u5B57\u952E\u6216\u4F7F\u7528\u5BFC\u822A\u952E\u5E76\u6309\u201C\u9009\u62E9\u201D\u6765\u4F7F\u7528\u4EFB\u610F9\u79CD\u753B\u7EBF\u5DE5\u5177\u3002\n1.\u666E\u901A=\u9664\u4E86\u6B63\u5E38\u7684\u6469\u64E6\u529B\u548C\u91CD\u529B\u5F71\u54CD\uFF0C\u84DD\u8272\u7EBF\u5BF9\u96EA\u6A47\u6CA1\u5176\u4ED6\u5F71\u54CD\u3002\n2.\u52A0\u901F=\u7EA2\u8272\u7EBF\u5C06\u7ED9\u96EA\u6A47\u4E00\u4E2A\u524D\u51B2\u529B\u3002\u653E\u5927\u6A21\u5F0F\u4E2D\u53EF\u4EE5\u770B\u89C1\u6807\u8BC6\u51B2\u529B\u65B9\u5411\u7684\u7BAD\u5934\u3002\n3.\u53CD\u5411\u52A0\u901F=\u53E6\u4E00\u79CD\u7EA2\u8272\u7EBF\u5C06\u7ED9\u96EA\u6A47\u4E00\u4E2A\u53CD\u5411\u7684\u52A0\u901F\u6548\u679C\u3002\u653E\u5927\u53EF\u4EE5\u770B\u89C1\u7BAD\u5934\u3002\n4.\u51CF\u901F=\u8FD9\u79CD\u9EC4\u7EFF\u8272\u7EBF\u8DDF\u666E\u901A\u7EBF\u76F8\u6BD4\u589E\u5927\u4E86\u6469\u64E6\u529B\uFF0C\u53EF\u4EE5\u5E2E\u52A9\u4F2F\u5E0C\u51CF\u901F\u3002\n5.\u4E2D\u6B62\u7EBF=\u7D2B\u8272\u7684\u4E2D\u6B62\u7EBF\u4F1A\u8BA9\u4F2F\u5E0C\u51CF\u901F\u5230\u8FBE\u7EC8\u70B9\u3002\u6BCF\u4E2A\u7EBF\u8DEF\u56FE\u4E2D\u53EA\u80FD\u4F7F\u7528\u4E00\u6B21\u5E76\u4E14\u53EA\u80FD\u6C34\u5E73\u7ED8\u5236\uFF0C\u9ED1\u8272\u7EBF\u671D\u4E0A\u3002\n6.\u788E\u88C2\u7EBF=\u5F53\u4F2F\u5E0C\u7684\u96EA\u6A47\u78B0\u5230\u6A58\u8272\u7EBF\u65F6\uFF0C\u7EBF\u6761\u4F1A\u788E\u88C2\u5F00\u6765\u3002\u4F46\u788E\u88C2\u7EBF\u5BF9\u96EA\u6A47\u672C\u8EAB\u6CA1\u6709\u4EFB\u4F55\u5F71\u54CD\u3002\n7.\u5185\u5C42\u80CC\u666F=\u6DF1\u7EFF\u8272\u80CC\u666F\u7EBF\u53EF\u4EE5\u7528\u6765\u63CF\u7ED8\u80CC\u666F\u5C42\u3002\n8.\u80CC\u666F\u7EBF=\u7EFF\u8272\u80CC\u666F\u7EBF\u4E0D\u4F1A\u78B0\u5230\u80CC\u666F\u5C42\u548C\u88C5\u9970\u5C42\u3002\u53EF\u4EE5\u7528\u5B83\u4EEC\u6765\u88C5\u9970\u4F60\u7684\u7EBF\u8DEF\u56FE\u3002\n9.\u5916\u5C42\u80CC\u666F=\u6D45\u7EFF\u8272\u80CC\u666F\u7EBF\u7528\u6765\u5728\u7EBF\u8DEF\u56FE\u5916\u5C42\u63CF\u7ED8\u4E00\u4E2A\u88C5\u9970\u5C42\u3002",

      "\u60F3\u8981\u5B8C\u6210\u4EFB\u52A1\u6311\u6218\uFF0C\u4F60\u9700\u8981\u78B0\u98DE\u6240\u6709\u7684\u6A58\u8272\u7EBF\u6BB5\uFF0C\u5E76\u4F7F\u4F2F\u5E0C\u9A7E\u7740\u96EA\u6A47\u987A\u5229\u5230\u8FBE\u7EC8\u70B9\u3002\u4F60\u4E0D\u80FD\u6539\u52A8\u6216\u5220\u9664\u4EFB\u4F55\u9884\u7559\u7EBF\u8DEF\u3002\u5728\u4EFB\u52A1\u6A21\u5F0F\u4F60\u65E0\u6CD5\u4F7F\u7528\u6682\u505C\u548C\u8BBE\u7F6E\u6807\u8BB0\u529F\u80FD\u3002",
      "\u7814\u7A76\u4E00\u4E0B\u9884\u7F6E\u7684\u7EBF\u8DEF\u56FE\u3002\u653E\u5927\u7EBF\u8DEF\u56FE\u5E76\u7814\u7A76\u5404\u79CD\u5DE5\u5177\u7684\u57FA\u672C\u529F\u80FD\u548C\u66F4\u591A\u9AD8\u7EA7\u7528\u6CD5\u3002\u4F60\u53EF\u4EE5\u628A\u8FD9\u4E9B\u7EBF\u8DEF\u56FE\u4F5C\u4E3A\u4F60\u7ED8\u5236\u539F\u521B\u7EBF\u8DEF\u7684\u8D77\u70B9\u3002\n\n\u60F3\u8981\u7ED8\u5236\u4E00\u4E2A\u56DE\u73AF\u5E76\u8BA9\u4F2F\u5E0C\u80FD\u5728\u4E0A\u9762\u987A\u5229\u6ED1\u884C\uFF0C\u4F60\u5FC5\u987B\u9996\u5148\u901A\u8FC7\u52A0\u901F\u7EBF\u6765\u8BA9\u4ED6\u589E\u901F\u3002\u4E0D\u8FC7\u8BF7\u5C0F\u5FC3\uFF0C\u5982\u679C\u901F\u5EA6\u592A\u5FEB\u6216\u662F\u5F27\u5EA6\u592A\u9661\u90FD\u4F1A\u8BA9\u4F2F\u5E0C\u6454\u8DDF\u5934\u7684\u3002\u7814\u7A76\u4E00\u4E0B\u9884\u7F6E\u7684\u56DE\u73AF\u8303\u4F8B\u3002\n\n\u5F53\u9700\u8981\u5927\u8303\u56F4\u64E6\u9664\u7EBF\u8DEF\u4E2D\u7684\u7EBF\u6BB5\u65F6\uFF0C\u53EF\u4EE5\u4F7F\u7528\u7F29\u5C0F\u529F\u80FD\uFF0C\u8FD9\u6837\u6A61\u76AE\u64E6\u7684\u5149\u6807\u53EF\u4EE5\u8986\u76D6\u5230\u66F4\u591A\u533A\u57DF\u3002\u5F53\u9700\u8981\u64E6\u9664\u7684\u7EBF\u975E\u5E38\u9760\u8FD1\u4F60\u60F3\u8981\u4FDD\u7559\u7684\u7EBF\u65F6\uFF0C\u6700\u597D\u5C3D\u91CF\u653E\u5927\u7EBF\u8DEF\u56FE\uFF0C\u4EE5\u66F4\u7CBE\u51C6\u7684\u9009\u62E9\u7EBF\u6BB5\u3002\u5982\u679C\u6709\u8BEF\u64CD\u4F5C\u53EF\u4EE5\u4F7F\u7528\u201C\u64A4\u9500\u201D\u529F\u80FD\u64A4\u9500\u9519\u8BEF\u64CD\u4F5C\u3002\n\n\u591A\u52A0\u5229\u7528\u7EFF\u8272\u80CC\u666F\u7EBF\uFF01\u4F60\u53EF\u4EE5\u8FD0\u7528\u4F60\u7684\u4E2A\u6027\u548C\u521B\u9020\u529B\u628A\u4F60\u7684\u7EBF\u8DEF\u56FE\u53D8\u6210\u4E00\u526F\u827A\u672F\u753B\uFF0C\u6216\u662F\u4E00\u4E2A\u80FD\u5438\u5F15\u4EBA\u773C\u7403\u7684\u52A8\u753B\u6545\u4E8B\u3002\n\n\u6D45\u7070\u8272\u7684\u7F51\u683C\u7EBF\u53EF\u4EE5\u8F85\u52A9\u4F60\u66F4\u7CBE\u51C6\u7684\u7ED8\u5236\u5404\u79CD\u51E0\u4F55\u56FE\u5F62\uFF0C\u5E76\u53EF\u8BA9\u4F60\u66F4\u597D\u7684\u6BD4\u5BF9\u7EBF\u8DEF\u56FE\u4E2D\u5404\u90E8\u5206\u7684\u4F4D\u7F6E\u3002\u5982\u679C\u4F60\u5728\u522B\u5904\u753B\u4E86\u4E00\u526F\u8349\u56FE\uFF0C\u4F60\u53EF\u4EE5\u5728\u56FE\u4E0A\u6253\u4E0A\u7F51\u683C\uFF0C\u5E76\u4EE5\u6B64\u4E3A\u53C2\u7167\u7269\uFF0C\u5728\u7EBF\u8DEF\u7F16\u8F91\u5668\u4E2D\u6309\u8349\u56FE\u539F\u6837\u7ED8\u5236\u3002\n\u5220\u9664\u4E0D\u9700\u8981\u7684\u7EBF\u3002\u5982\u679C\u7EBF\u592A\u591A\u53EF\u80FD\u5BFC\u81F4\u64AD\u653E\u6A21\u5F0F\u901F\u5EA6\u53D8\u6162\u3002",

      "\u6E38\u620F\u7B80\u4ECB\uFF1A\n\u6E90\u81EA\u8FD1\u6765\u98CE\u9761\u4E92\u8054\u7F51\u7684\u540C\u540Dflash\u6E38\u620F(2007GDC\u5927\u4F1A\u521B\u65B0\u5956\u5F97\u4E3B)!\u5728\u6E38\u620F\u4E2D\uFF0C\u73A9\u5BB6\u53EF\u4EE5\u8086\u610F\u53D1\u6325\u81EA\u5DF1\u7684\u60F3\u8C61\u529B\u548C\u521B\u9020\u529B\uFF0C\u901A\u8FC7\u7ED8\u5236\u5404\u79CD\u5761\u9053\uFF0C\u5C71\u4E18\uFF0C\u5708\u8DEF\u7B49\u7B49\u5143\u7D20\uFF0C\u628A\u81EA\u5DF1\u7684\u7EBF\u8DEF\u56FE\u53D8\u6210\u4E00\u526F\u827A\u672F\u753B\uFF0C\u6216\u662F\u4E00\u4E2A\u80FD\u5438\u5F15\u4EBA\u773C\u7403\u7684\u52A8\u753B\u6545\u4E8B\u3002\u53EA\u8981\u7B26\u5408\u7269\u7406\u5B66\u539F\u7406\uFF0C\u4E00\u5207\u7686\u6709\u53EF\u80FD\uFF01\n\u6E38\u620F\u89C4\u5219\uFF1A\n\u67092\u79CD\u6E38\u620F\u6A21\u5F0F:\u539F\u521B\u7EBF\u8DEF\u53CA\u4EFB\u52A1\u6311\u6218\u6A21\u5F0F\u3002\u60F3\u8981\u5B8C\u6210\u4EFB\u52A1\u6311\u6218\uFF0C\u4F60\u9700\u8981\u51FB\u788E\u6240\u6709\u7684\u6A58\u8272\u76EE\u6807\u7269\uFF0C\u5E76\u4F7F\u4F2F\u5E0C\u9A7E\u7740\u96EA\u6A47\u987A\u5229\u5230\u8FBE\u7EC8\u70B9\u3002\u4F60\u4E0D\u80FD\u6539\u52A8\u6216\u5220\u9664\u4EFB\u4F55\u9884\u7559\u7EBF\u8DEF\u3002\u5728\u4EFB\u52A1\u6A21\u5F0F\u4F60\u65E0\u6CD5\u4F7F\u7528\u6682\u505C\u548C\u8BBE\u7F6E\u6807\u8BB0\u529F\u80FD\u3002\u800C\u5728\u539F\u521B\u7EBF\u8DEF\u4E2D\u73A9\u5BB6\u53EF\u4EE5\u8086\u610F\u53D1\u6325\u81EA\u5DF1\u7684\u60F3\u8C61\u529B\u548C\u521B\u9020\u529B\u6765\u7ED8\u5236\u81EA\u5DF1\u7684\u7EBF\u8DEF\u56FE\u3002",


      "\u793A\u4F8B\u53D1\u884C\u5546\n\u5BA2\u670D\u7535\u8BDD 555-0100\n\u5BA2\u670DEMAIL support@publisher.example\n\n\u8FDE\u7EBF\u9A91\u58EB\uFF08PC\u6B63\u7248\uFF09\n\u7248\u672C\u53F7<num>\nwww.game.example\n\u00A9 ALPHA MOBILE 2007 Alpha Mobile \u4EE5\u53CA Alpha Mobile \u6807\u5FD7\u90FD\u662F Alpha Mobile\n\u516C\u53F8\u5728\u4E0D\u540C\u56FD\u5BB6\u7684\u6CE8\u518C\u5546\u6807\u6216\u5546\u6807\uFF0C\u5E76\u4E14\u5728Alpha Mobile\u516C\u53F8\u6388\u6743\u8BB8\u53EF\u4E0B\u4F7F\u7528\u3002\u7248\u6743\u6240\u6709\u3002\nLine Rider \u662F Beta Entertainment \u5A31\u4E50\u6709\u9650\u516C\u53F8\u7684\u5546\u6807\u3002 \u00A9 2007 \u7248\u6743\u6240\u6709\u3002\u4E13\u5229\u7533\u8BF7\u4E2D\u3002\n\u5982\u9700\u6280\u672F\u652F\u63F4,\u8BF7\u8054\u7CFBAlpha Mobile: support@alpha-mobile.example",

      "Gamma \u65E0\u7EBF\n\n\u7A0B\u5E8F\u8BBE\u8BA1:\nPerson One\n\n\u670D\u52A1\u5668\u7AEF\u7A0B\u5E8F\u8BBE\u8BA1:\nPerson Two\n\n\u7F8E\u5DE5:\nPerson Three\n\n\u7B56\u5212:\nPerson Four\n\n\u6D4B\u8BD5:\nPerson Five\nPerson Six\nPerson Seven\n\n\u5236\u4F5C\u4EBA:\nPerson One\n\n\u7279\u522B\u9E23\u8C22:\n\nBeta Entertainment\n\n\u6267\u884C\u5236\u4F5C\u4EBA:\nPerson Eight\n\n\u5236\u4F5C\u4EBA:\nPerson Nine\n\n\u521B\u59CB\u4EBA:\nPerson Ten\n\nAlpha Mobile\n\n\u5236\u4F5C\u4EBA:\nPerson Eleven\n\n\u7B56\u5212:\nPerson Twelve\nPerson Thirteen\n\n\u4EA7\u54C1\u90E8:\nPerson Fourteen\nPerson Fifteen\nPerson Sixteen\nPerson Seventeen\n\n\u9500\u552E/\u5E02\u573A\u90E8:\nPerson Eighteen\nPerson Nineteen\nPerson Twenty\nPerson Twenty-One\n\n\u67E5\u770B\u66F4\u591A\u7CBE\u5F69\u6E38\u620F:www.alpha-mobile.example",

      "\u8F93\u5165\u540D\u5B57\uFF1A", "\u9519\u8BEF", "\u7F51\u7EDC\u6545\u969C\u3002\u8BF7\u7A0D\u540E\u518D\u8BD5\u6216\u68C0\u67E5\u4F60\u7684\u7F51\u7EDC\u8BBE\u7F6E\u3002",
      "\u8FDE\u7EBF\u9A91\u58EB\uFF08PC\u6B63\u7248\uFF09", "\u5185\u5B58\u4E0D\u591F\uFF0C\u65E0\u6CD5\u4FDD\u5B58\u7EBF\u8DEF\u56FE\u3002\u5C1D\u8BD5\u5220\u9664\u4E00\u4E9B\u5E94\u7528\u6216\u6E38\u620F\u6765\u91CA\u653E\u4E00\u4E9B\u5185\u5B58\u3002", "\u58F0\u97F3", "\u60F3\u8981\u5F00\u542F\u58F0\u97F3\u4E48\uFF1F",
      "\u8F7D\u5165\u4E2D", "\u8BF7\u7B49\u5F85", "\u67E5\u627E\u4E2D", "\u627E\u5230\u79FB\u52A8\u8BBE\u5907", "\u6CA1\u6709\u627E\u5230\u6B63\u5728\u8FD0\u884CLine Rider\u7684\u79FB\u52A8\u8BBE\u5907\u3002",
      "\u65E0\u6CD5\u5F00\u59CB\u84DD\u7259\u4F1A\u8BDD\u3002\u8BF7\u786E\u8BA4\u84DD\u7259\u8BBE\u5907\u5DF2\u63A5\u901A\u3002", "\u53D1\u9001\u4E2D", "\u63A5\u6536\u4E2D", "\u8FDE\u63A5\u4E2D", "\u4F20\u9001\u5931\u8D25",
      "\u7EBF\u8DEF\u56FE\u5DF2\u6210\u529F\u4F20\u9001", "\u7B49\u5F85\u670D\u52A1\u5668\u54CD\u5E94", "\u672A\u77E5\u8BBE\u5907", "<num>\u6761\u7EBF", "\u8FD8\u9700\u51FB\u788E<num>\u6761\u7EBF",
      "\u4FDD\u5B58\u7EBF\u8DEF\u56FE", "\u8F7D\u5165\u7EBF\u8DEF\u56FE", "\u8B66\u544A", "\u786E\u5B9A\u4E0D\u4FDD\u5B58\u8FDB\u7EBF\u8DEF\u56FE\u6863\u6848\u5C31\u8FD4\u56DE\u5230\u4E3B\u83DC\u5355\uFF1F",
      "\u8FD9\u4E2A\u8BB0\u5F55\u6761\u5185\u5DF2\u6709\u8BB0\u5F55\u3002\u786E\u5B9A\u4FDD\u5B58\u81F3\u6B64\uFF1F", "\u7A7A\u8BB0\u5F55\u6761", "\u65E0\u58F0", "\u97F3\u6548", "\u97F3\u4E50<num>",
      "\u4E0A\u4F20\u7EBF\u8DEF\u56FE\u7684\u540D\u79F0\u53EA\u80FD\u5305\u62EC\u82F1\u6587\u5B57\u6BCD\u3001\u6570\u5B57\u548C\u7A7A\u683C", "\u8F93\u5165\u9996\u5B57\u6BCD", "\u7EBF\u8DEF\u56FE\u53D1\u9001\u4E2D",
      "\u6309\u6392\u540D\u8F7D\u5165\u7EBF\u8DEF\u56FE", "\u8F7D\u5165\u4E2D", "\u8F7D\u5165\u4E2D", "\u6309<*>\u952E\u6216<#>\u952E\u6765\u9009\u62E9\u4F60\u60F3\u4F7F\u7528\u7684\u7EBF\u8DEF\u7F16\u8F91\u5668\uFF0C\u9009\u4E2D\u7684\u56FE\u6807\u4F1A\u53D8\u4EAE\u3002\n\u9009\u4E2D\u201C\u753B\u7EBF\u5DE5\u5177\u201D\uFF0C\u7136\u540E\u9009\u62E9\u84DD\u8272\u666E\u901A\u7EBF\u3002",
      "\u6309<5>\u952E\u5E76\u62D6\u62FD\u5149\u6807\u4ECE\u5DE6\u4E0A\u65B9\u81F3\u53F3\u65B9\u5B8C\u6210\u753B\u7EBF\u3002\u53CC\u51FB\u91CA\u653E\u753B\u7EBF\u5DE5\u5177\u3002",
      "\u4F60\u753B\u51FA\u7684\u5B9E\u9645\u4E0A\u662F\u53CC\u5C42\u7EBF\uFF0C\u4F2F\u5E0C\u53EA\u80FD\u5728\u4F4D\u4E8E\u53CC\u5C42\u7EBF\u4E0A\u65B9\u7684\u9ED1\u8272\u7EBF\u4E0A\u6ED1\u884C\u3002\u5982\u679C\u4F60\u4ECE\u53F3\u5230\u5DE6\u753B\u7EBF\uFF0C\u90A3\u4E48\u9ED1\u8272\u7EBF\u5C06\u5728\u5F69\u7EBF\u4E0B\u65B9\u3002\u4F2F\u5E0C\u78B0\u5230\u5F69\u7EBF\u7684\u4E00\u9762\u5C31\u4F1A\u6389\u843D\u3002",
      "\u6309<#>\u952E\u5E76\u9009\u62E9\u201C\u64AD\u653E\u201D \u4F2F\u5E0C\u4F1A\u987A\u7740\u7EBF\u8DEF\u6ED1\u884C\u3002\u6309\u201C\u505C\u6B62\u201D\u952E\u8FD4\u56DE\u7EBF\u8DEF\u7F16\u8F91\u5668\u3002\u7EE7\u7EED\u7ED8\u5236\u7EBF\u8DEF\u3002\u6765\u8BD5\u9A8C\u4E0B\u4E0D\u540C\u5DE5\u5177\u7684\u529F\u80FD\u5427\u3002",

      "\u666E\u901A", "\u52A0\u901F", "\u53CD\u5411\u52A0\u901F", "\u51CF\u901F", "\u7EC8\u6B62\u7EBF", "\u788E\u88C2\u7EBF", "\u80CC\u666F", "\u73B0\u573A",
      "\u524D\u666F", "\u96EA\u5C71",
      "\u5854\u697C", "\u9AD8\u53F0\u8DF3\u6C34", "\u6B7B\u4EA1\u4E4B\u65C5", "\u661F\u7A7A", "\u6D77\u5E95\u4E16\u754C", "\u5F3A\u529B\u8DF3\u8DC3",
      "\u8981\u585E", "\u969C\u788D\u6ED1\u96EA", "\u98DE\u8DC3\u5CE1\u8C37", "\u873F\u8712\u5CE1\u8C37", "\u5236\u52A8\u706B\u7BAD", "\u6ED1\u843D\u4E0E\u6ED1\u884C", "U\u5F62\u6C60",
      "\u731B\u72B8\u8C61", "\u949F", "\u5821\u5792", "\u87BA\u65CB\u7EBF", "\u5783\u573E\u6876", "\u65E5\u51FA", "\u7A7A\u4E2D\u6ED1\u884C", "\u62D4\u7259", "\u5411\u65E5\u8475", "\u6447\u6447\u6B32\u5760", "\u6ED1\u884C", "\u8DF3\u8DC3", "\u56DE\u73AF",
      "\u82B1\u73AF", "\u5FEB\u4E0E\u6162", "\u584C\u65B9", "\u81EA\u7531\u843D\u4F53", "\u5355\u8F6E\u6ED1\u884C", "\u7B80\u5355\u7EBF\u8DEF", "\u7EFC\u5408\u7EBF\u8DEF",

      "\u4EFB\u52A1\u6311\u6218\u6210\u529F!!!", "\u4EFB\u52A1\u6311\u6218\u5931\u8D25", "\u7F51\u7EDC\u6545\u969C\u3002\u786E\u5B9A\u4F5C\u4E3A\u6E38\u5BA2\u8FDB\u884C\u6E38\u620F\uFF1F", "\u6E38\u620F\u5927\u5385", "\u52A0\u5165\u6E38\u620F\u5927\u5385", "\u4F5C\u4E3A\u6E38\u5BA2\u8FDB\u884C\u6E38\u620F",
      "\u6CE8\u518C\u73A9\u5BB6", "\u73A9\u5BB6\u540D\uFF1A", "\u7535\u8BDD\u53F7\u7801", "\u6B22\u8FCE\u56DE\u6765", "\u6E38\u620F\u8BC4\u5206", "\u63A8\u8350\u6E38\u620F", "\u67E5\u770B\u6E38\u620F\u5927\u5385", "10 \u5B8C\u7F8E", "9 \u6781\u5176\u51FA\u8272", "8 \u975E\u5E38\u597D", "7 \u5F88\u4E0D\u9519", "6 \u597D", "5 \u666E\u901A", "4 \u4EE4\u4EBA\u5931\u671B",
      "3 \u5F88\u7CDF", "2 \u5783\u573E", "1 \u5E9F\u7269", "\u4F60\u5DF2\u7ECF\u7ED9\u8FD9\u4E2A\u6E38\u620F\u8BC4\u5206\uFF1A\n<>\n\u611F\u8C22\u4F60\u7684\u53CD\u9988", "\u611F\u8C22\u4F60\u5411\u670B\u53CB\u4EEC\u63A8\u8350\u8FD9\u4E2A\u6E38\u620F\u3002", "\u53D6\u6D88\u6388\u6743"

  };

  public static TrackScreen trackScreen;

  public static final Font defaultFont = Font.getDefaultFont();

  public static int heldKey;

  public static int pressedKey;

  public static int rawKeyCode;

  public static final int fontHeight = defaultFont.getHeight();

  /**
   * Row height, tile size and cell size all equal the default font's height, so every layout
   * measure scales with the device font and none is fixed in pixels.
   */
  public static final int rowHeight = fontHeight;

  public static final int tileSize = fontHeight;

  public static final int cellSize = fontHeight;

  public static int viewWidth = 176;

  public static int viewHeight = 0;

  /**
   * Starts one tile plus two pixels above the top edge. For example, a font height of 14 gives
   * -16.
   */
  public static int clipTop = -(tileSize + 2);

  public static Random random = new Random();

  public static int pastTime;

  public static int sceneId;

  // Scene request code: -1 means none is pending; GameScreen.tick applies any other value.
  public static int nextSceneId = -1;

  public static boolean transitionReady = true;

  /**
   * Mirrors the single save record, 359 bytes long. Byte 0 selects the string resource, and
   * readStringAt and writeStringAt use 47-byte string slots at chosen offsets.
   */
  public static byte[] saveBuffer;

  /**
   * Acts as the clock for the image cache: each hit or load stamps its slot with this value, and
   * the slot with the smallest stamp is evicted first.
   */
  public static int frameStamp;

  /**
   * The two title strings set by setTitles. A null entry means no title.
   */
  public static String[] titleLines = new String[2];

  /**
   * Sized to 207 entries by loadResourceStrings. getText uses its length as the bound for valid
   * ids.
   */
  public static String[] resourceStrings;

  /**
   * Four parallel 50-slot arrays indexed by cache slot: the image, its variant seed (kept only for
   * ids 43 and 44), its image id, and its last-use stamp. They are allocated together on the first
   * getCachedImage call.
   */
  private static Image[] imageCache;

  private static int[] imageVariants;

  private static int[] imageIds;

  private static int[] imageLastUsed;

  /**
   * Cumulative start offsets into resourceData. Entry i spans resourceOffsets[i] up to
   * resourceOffsets[i + 1], so a table of n offsets describes n - 1 entries.
   */
  public static int[] resourceOffsets;

  public static byte[] resourceData;

  /**
   * Bytes read so far while filling resourceData. The loader keeps reading until this value
   * reaches resourceSize.
   */
  public static int resourceRead;

  public static int resourceSize;

  /**
   * Tables for images 43 and 44, with row id - 43 and column variantIndex[row]. loadImageBytes
   * adds the count and the offset at that position to get the width of the rebuilt image.
   */
  private static int[] variantIndex;

  private static int[][] variantOffsets;

  private static int[][] variantCounts;

  public static int[] charSpacing = {
      1, 1 };

  /**
   * A packed colour that recolours images 43 and 44. It is also the cache key that decides whether
   * a cached copy of either image is still current.
   */
  private static int variantSeed;

  /**
   * The fixed eight-byte PNG file signature. loadImageBytes also uses it to tell a stored PNG from
   * the compact format.
   */
  public static final byte[] PNG_SIGNATURE =
  {
      (byte) 0x89, 0x50, 0x4e, 0x47, 0x0d, 0x0a, 0x1a, 0x0a
  };

  /**
   * The four-byte ASCII chunk type codes of the PNG format. Each one is fed into the CRC because a
   * chunk CRC covers its type as well as its data.
   */
  public static final byte[] IHDR_CHUNK_TYPE =
  {
      0x49, 0x48, 0x44, 0x52
  };

  public static final byte[] PLTE_CHUNK_TYPE =
  {
      0x50, 0x4c, 0x54, 0x45
  };

  public static final byte[] IDAT_CHUNK_TYPE =
  {
      0x49, 0x44, 0x41, 0x54
  };

  public static final byte[] IEND_CHUNK_TYPE =
  {
      0x49, 0x45, 0x4e, 0x44
  };

  public static final byte[] TRNS_CHUNK_TYPE =
  {
      0x74, 0x52, 0x4e, 0x53
  };

  /**
   * Running CRC-32 register, all ones between chunks. finishCrc returns its complement and resets
   * it.
   */
  public static int crc = 0xffffffff;

  /**
   * Byte-indexed CRC-32 lookup table filled by the static block and read by updateCrc.
   */
  public static final int[] crcTable = new int[256];

  // Builds the CRC-32 lookup table used for the generated PNG chunks.
  static
  {
    short[] unicodeMap =
    {
        0x00A0, 0x00A1, 0x00A9, 0x00B4,
        0x00BF,

        0x00C0, 0x00C1, 0x00C4, 0x00C7, 0x00C9, 0x00CA,
        0x00CD, 0x00D3, 0x00D6, 0x00DA, 0x00DC,

        0x00DF, 0x00E0, 0x00E1, 0x00E2, 0x00E4, 0x00E7,
        0x00E8, 0x00E9, 0x00EA, 0x00EC, 0x00ED, 0x00F1,
        0x00F2, 0x00F3, 0x00F4, 0x00F6, 0x00F9, 0x00FA, 0x00FC,

        0x010C, 0x0161, 0x017E
    };
    // Exponents of the CRC-32 generator polynomial. Setting bit 31 - e for each exponent e places
    // them in reversed bit order, as the table loop and updateCrc expect.
    byte[] polynomialTerms =
    {
        0, 1, 2, 4, 5, 7, 8, 10, 11, 12, 16, 22, 23, 26
    };
    int polynomial = 0;
    for (int i = 0; i < 14; i++)
    {
      polynomial |= 1 << 31 - polynomialTerms[i];
    }
    for (int n = 0; n < 256; n++)
    {
      int value = n;
      for (int bit = 0; bit < 8; bit++)
      {
        // Masking after the arithmetic shift clears the sign bit, so this acts as an unsigned
        // shift right by one.
        int shifted = value >> 1 & 0x7fffffff;
        // Reflected CRC step: when the bit shifted out is 1, the polynomial is XORed in. Eight
        // such steps give the table entry for one byte value.
        value = (value & 1) != 0 ? polynomial ^ shifted : shifted;
      }
      crcTable[n] = value;
    }
    int[] indexTable = new int[7];
    indexTable[3] = 6;
    indexTable[4] = 33;
    indexTable[5] = 29;
    indexTable[6] = 39;
  }

  public static int playerIndex = -1;

  /**
   * Held as an Object and cast to Player only inside the try blocks of stopPlayer.
   */
  private static Object player;

  public static final void loadResourceStrings()
  {
    // Allocated before the read, so a failed read leaves the remaining entries null instead of
    // leaving resourceStrings null.
    resourceStrings = new String[207];
    try
    {
      // The stored byte is one more than the resource index, and values of 1 or less map to
      // resource 0. A fresh, all-zero buffer gives -1, which becomes 0. A stored 3 gives resource
      // 2.
      int resourceIndex = saveBuffer[0] - 1;
      if (resourceIndex <= 0)
      {
        resourceIndex = 0;
      }
      DataInputStream input = new DataInputStream(new ByteArrayInputStream(loadResourceBytes(resourceIndex)));

      // Skips a two-byte header. The strings follow as 207 modified-UTF-8 entries in
      // DataOutputStream.writeUTF format.
      input.readShort();
      for (int i = 0; i < 207; i++)
      {
        resourceStrings[i] = input.readUTF();
      }
    }
    catch (Exception e)
    {
    }
  }

  public static final void init()
  {
    trackScreen = new TrackScreen();
    // Must exist before loadRecord, which copies the stored record into it. If no record exists
    // yet, the buffer stays all zero.
    saveBuffer = new byte[359];
    // The record is loaded before the strings because loadResourceStrings reads its index from
    // saveBuffer[0].
    loadRecord();
    loadResourceStrings();
  }

  public void enter()
  {
  }

  public void tick()
  {

  }

  public void paint(Graphics g)
  {
  }

  public void update()
  {
  }

  /**
   * Setting every stamp to -1 makes every cached image older than any real frameStamp, so each one
   * becomes a first candidate for eviction.
   */
  public final void resetImageTimes()
  {
    if (imageLastUsed != null)
    {
      for (int i = 0; i != imageLastUsed.length; i++)
      {
        imageLastUsed[i] = -1;
      }
    }
  }

  public static final void setTitlesById(int firstId, int secondId)
  {
    // A negative id gives a null title for that line.
    setTitles(firstId >= 0 ? getText(firstId) : null, secondId >= 0 ? getText(secondId) : null);
  }

  public static final void setTitles(String first, String second)
  {
    // Compares references, not contents, so equal strings held in different objects still get
    // stored again.
    if (first == titleLines[0] && second == titleLines[1])
    {
      return;
    }
    titleLines[0] = first;
    titleLines[1] = second;
  }

  public static final void saveRecord()
  {
    try
    {
      // Opens the store, creating it if needed. Any failure while opening, writing or closing is
      // swallowed, so a save that fails leaves no trace for the caller.
      RecordStore store = RecordStore.openRecordStore("LineRider", true);
      try
      {
        // The store keeps one record. Once it exists, the id just below getNextRecordID, the last
        // one added, is overwritten instead of adding another.
        if (store.getNumRecords() > 0)
        {
          store.setRecord(store.getNextRecordID() - 1, saveBuffer, 0, saveBuffer.length);
        }
        else
        {
          store.addRecord(saveBuffer, 0, saveBuffer.length);
        }
      }
      finally
      {
        // Closing in finally releases the store even when the write throws.
        store.closeRecordStore();
      }
    }
    catch (Exception e)
    {
    }
  }

  public static final void loadRecord()
  {
    try
    {
      // Opens without creating. On a first run the open throws, the catch swallows it, and
      // saveBuffer keeps its zeros.
      RecordStore store = RecordStore.openRecordStore("LineRider", false);
      try
      {
        byte[] record = store.getRecord(store.getNextRecordID() - 1);
        // Copies no more than the buffer holds. A shorter stored record leaves the tail of
        // saveBuffer unchanged.
        System.arraycopy(record, 0, saveBuffer, 0, Math.min(saveBuffer.length, record.length));
      }
      finally
      {
        store.closeRecordStore();
      }
    }
    catch (Exception e)
    {
    }
  }

  public static final void writeStringAt(String text, int offset)
  {
    try
    {
      ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
      // writeUTF emits a two-byte length followed by the encoded text. For example, "Bob" becomes
      // 5 bytes.
      new DataOutputStream(byteStream).writeUTF(text);
      byte[] textBytes = byteStream.toByteArray();
      // Copies at most 47 bytes. Text whose encoded form is longer is cut, and its length prefix
      // then claims more bytes than the slot holds, so readStringAt returns "" for it. An offset
      // too close to the end throws, which is caught, and nothing is written.
      System.arraycopy(textBytes, 0, saveBuffer, offset, Math.min(textBytes.length, 47));
    }
    catch (Exception e)
    {
    }
  }

  public static final String readStringAt(int offset)
  {
    try
    {
      // Reads from a 47-byte window, the same slot size that writeStringAt uses.
      DataInputStream input = new DataInputStream(new ByteArrayInputStream(saveBuffer, offset, 47));

      return input.readUTF();
    }
    catch (Exception e)
    {
    }
    // Returned for any read failure, including a slot still all zero, which reads as a zero-length
    // string anyway.
    return "";
  }

  public static final String[] appendString(String[] strings, String newString)
  {
    String[] expanded;
    // A null array is treated as empty. Every call allocates a new array one longer and leaves the
    // input untouched.
    if (strings == null)
    {
      expanded = new String[1];
    }
    else
    {
      expanded = new String[strings.length + 1];
      System.arraycopy(strings, 0, expanded, 0, strings.length);
    }
    expanded[expanded.length - 1] = newString;
    return expanded;
  }

  public static final int[] concatInts(int[] existing, int[] additions)
  {
    int[] result;
    if (existing == null)
    {
      // With no existing array, the result is a copy of additions.
      result = new int[additions.length];
    }
    else
    {
      result = new int[existing.length + additions.length];
      System.arraycopy(existing, 0, result, 0, existing.length);
    }
    // Appends the additions at the tail, after the copied existing entries.
    System.arraycopy(additions, 0, result, result.length - additions.length, additions.length);
    return result;
  }

  public static final int[] appendInt(int[] values, int newValue)
  {
    int[] expanded;
    if (values == null)
    {
      expanded = new int[1];
    }
    else
    {
      expanded = new int[values.length + 1];
      System.arraycopy(values, 0, expanded, 0, values.length);
    }
    expanded[expanded.length - 1] = newValue;
    return expanded;
  }

  public static final short[] concatShorts(short[] existing, short[] additions)
  {
    // Follows the same rules as concatInts, for short arrays.
    short[] result;
    if (existing == null)
    {
      result = new short[additions.length];
    }
    else
    {
      result = new short[existing.length + additions.length];
      System.arraycopy(existing, 0, result, 0, existing.length);
    }
    System.arraycopy(additions, 0, result, result.length - additions.length, additions.length);
    return result;
  }

  public static final short[] appendShort(short[] values, short newValue)
  {
    short[] expanded;
    if (values == null)
    {
      expanded = new short[1];
    }
    else
    {
      expanded = new short[values.length + 1];
      System.arraycopy(values, 0, expanded, 0, values.length);
    }
    expanded[expanded.length - 1] = newValue;
    return expanded;
  }

  public static final String getText(int textId)
  {
    // The bounds check is against resourceStrings, but the text comes from the built-in texts table.
    // Before loadResourceStrings runs, every id gives null.
    if (textId >= 0 && resourceStrings != null && textId < resourceStrings.length)
    {
      return texts[textId];
    }
    return null;
  }

  /**
   * Example: replaceWithInt("<num> lines", "<num>", 12) gives "12 lines".
   */
  public static final String replaceWithInt(String text, String token, int value)
  {
    return replaceAll(text, token, Integer.toString(value));
  }

  public static final String replaceAll(String text, String token, String replacement)
  {
    // Rescans the whole string after each replacement. The token must be non-empty and must not
    // occur in the replacement, or the loop finds a match forever.
    while (text.indexOf(token) >= 0)
    {
      int index = text.indexOf(token);
      String prefix = index > 0 ? text.substring(0, index) : "";

      String replaced = prefix + replacement;
      // When the token ends the string, nothing follows it, so only the prefix and the replacement
      // remain.
      if (index + token.length() < text.length())
      {
        replaced = replaced + text.substring(index + token.length());
      }
      text = replaced;
    }
    return text;
  }

  public static final int randomInt(int value)
  {
    if (value <= 0)
    {
      // A zero or negative bound is returned as it is instead of drawing a random number.
      return value;
    }
    // Takes the absolute value of a full-range int and reduces it modulo the bound, giving 0 to
    // value - 1 for ordinary draws. For example, with a bound of 6 a draw of -17 gives 17 % 6 = 5.
    return Math.abs(random.nextInt()) % value;
  }

  public static final void drawImage(Graphics g, int imageId, int x, int y, int anchor)
  {
    // Loads the image through the cache on a miss, so drawing can trigger decoding and eviction.
    Image img = getCachedImage(imageId);
    g.drawImage(img, x, y, anchor);
  }

  public static final int getImageHeight(int imageId)
  {
    return getCachedImage(imageId).getHeight();
  }

  public static final int getImageWidth(int imageId)
  {
    return getCachedImage(imageId).getWidth();
  }

  // Images 43 and 44 are recoloured per variant and cached together with the variant they were built for.
  public static final Image getCachedImage(int imageId)
  {
    Image img = null;
    int freeIndex = -1;
    if (imageCache == null)
    {
      imageCache = new Image[50];
      imageIds = new int[50];
      imageLastUsed = new int[50];
      imageVariants = new int[50];
    }
    // Holds the hit slot on a cache hit. Otherwise its starting value of 0 lets the eviction loop
    // below run its first check.
    int oldestIndex = 0;
    for (int i = 0; i < 50; i++)
    {
      // An entry for 43 or 44 counts as a hit only if it was built for the current variantSeed. A
      // stale copy stays in its slot until it is evicted.
      if (imageIds[i] == imageId && imageCache[i] != null && (imageId < 43 || imageId > 44 || imageVariants[i] == variantSeed))
      {
        oldestIndex = i;
        imageLastUsed[oldestIndex] = frameStamp;
        img = imageCache[oldestIndex];
        return img;
      }
      // Remembers the first empty slot while scanning for a hit.
      if (freeIndex < 0 && imageCache[i] == null)
      {
        freeIndex = i;
      }
    }
    // First try: decode into the empty slot. Any Throwable, including OutOfMemoryError, is caught
    // and leaves the slot null.
    if (freeIndex >= 0)
    {
      try
      {
        imageCache[freeIndex] = createImage(imageId);
      }
      catch (Throwable ex)
      {
      }
    }
    // Falls back to eviction when no slot was free, when fewer than 20000 bytes remain free after
    // decoding, or when decoding failed.
    if (freeIndex < 0 || Runtime.getRuntime().freeMemory() < 20000 || imageCache[freeIndex] == null)
    {
      if (freeIndex < 0)
      {
        // Chooses the slot with the smallest stamp. The strict comparison keeps the lowest index
        // on ties, so after resetImageTimes slot 0 goes first.
        for (int i = 0; i < 50; i++)
        {
          if (freeIndex < 0 || imageLastUsed[freeIndex] > imageLastUsed[i])
          {
            freeIndex = i;
          }
        }
        // Drops the chosen image so its slot can take the new one.
        imageCache[freeIndex] = null;
      }
      if (imageCache[freeIndex] == null)
      {
        try
        {
          imageCache[freeIndex] = createImage(imageId);
        }
        catch (Throwable ex)
        {
        }
      }
      // Evict the least recently used images until there is enough memory for the new one.
      while (oldestIndex >= 0 && (Runtime.getRuntime().freeMemory() < 20000 || imageCache[freeIndex] == null))
      {
        // Each pass evicts the least recently used slot other than the target. The loop stops once
        // memory is enough and the image exists, or once no other slot holds an image.
        oldestIndex = -1;
        for (int i = 0; i < 50; i++)
        {
          if (freeIndex != i && (oldestIndex < 0 || imageLastUsed[oldestIndex] > imageLastUsed[i]) && imageCache[i] != null)
          {
            oldestIndex = i;
          }
        }
        if (oldestIndex >= 0)
        {
          imageCache[oldestIndex] = null;
        }
        // Collects garbage and yields so that the dropped image's memory is reclaimed before
        // decoding is tried again.
        System.gc();
        Thread.yield();
        if (imageCache[freeIndex] == null)
        {
          try
          {
            imageCache[freeIndex] = createImage(imageId);
          }
          catch (Throwable ex)
          {
          }
        }
      }
    }
    // Stamps the slot even if every attempt failed, so the method can return null. Callers such as
    // getImageWidth then fail when they use the result.
    imageIds[freeIndex] = imageId;
    imageLastUsed[freeIndex] = frameStamp;
    // Only recoloured images record the seed they were built with, for the hit test above.
    if (imageId >= 43 && imageId <= 44)
    {
      imageVariants[freeIndex] = variantSeed;
    }
    return imageCache[freeIndex];
  }

  public static final void drawScrollBar(Graphics g, int x, int y, int height, int offset, int visibleItems, int totalItems)
  {
    g.setColor(0x0066FF);
    g.fillRect(x - 2, y, 1, height);
    // Places the thumb in proportion to the offset. totalItems must be positive, or the division
    // throws ArithmeticException.
    int thumbY = y + offset * height / totalItems;
    // Taken as the difference of two floored positions, so neighbouring pages tile without gaps.
    // For example, height 100, offset 3, visible 5 and total 20 give a thumb at y + 15 that is 40
    // - 15 = 25 pixels tall.
    int thumbHeight = (offset + visibleItems) * height / totalItems - offset * height / totalItems;
    g.setColor(0xFFFFFF);
    // Draws a white end-cap above the thumb when it is away from the top. In the example, 3 * 25 /
    // 20 = 3, so the cap is drawn.
    if (offset * thumbHeight / totalItems > 0)
    {
      g.fillRect(x - 2, thumbY - 1, 1, 1);
    }
    // Draws a white end-cap below the thumb when items remain past the visible range.
    if (offset + visibleItems < totalItems)
    {
      g.fillRect(x - 2, thumbY + thumbHeight, 1, 1);
    }
    g.setColor(0x0066FF);
    // The three-pixel thumb spans x - 4 to x - 2, so it covers the one-pixel track drawn at x - 2.
    g.fillRect(x - 4, thumbY, 3, thumbHeight);
  }

  public static final void fillTriangle(Graphics g, int x1, int y1, int x2, int y2, int x3, int y3)
  {
    g.fillTriangle(x1, y1, x2, y2, x3, y3);
  }

  public static final byte[] loadResourceBytes(int index)
  {
    byte[] result = null;
    int count = 0;
    // The whole file is read once. Later calls only slice the cached bytes.
    if (resourceOffsets == null)
    {
      DataInputStream reader = null;
      try
      {
        reader = new DataInputStream(LineRider.instance.getClass().getResourceAsStream("/a"));
        if (resourceOffsets == null)
        {
          // The entry count is a little-endian 16-bit value. The loop below then reads count - 1
          // little-endian sizes and sums them into offsets.
          resourceOffsets = new int[count = (reader.readByte() & 0xFF) + ((reader.readByte() & 0xFF) << 8)];
          resourceOffsets[0] = 0;
          for (int i = 1; i < count; i++)
          {
            // Example: a count of 3 with sizes 10 and 20 gives offsets [0, 10, 30], describing
            // entries 0 and 1.
            resourceOffsets[i] = resourceOffsets[i - 1] + (reader.readByte() & 0xFF) + ((reader.readByte() & 0xFF) << 8);
          }
          // The last offset is the total data size, 30 in the example above, and the data follows
          // the header directly.
          resourceSize = resourceOffsets[count - 1] - resourceOffsets[0];
          resourceData = new byte[resourceSize];
          resourceRead = 0;
          // read may return fewer bytes than asked for, so it is called repeatedly until the
          // buffer is full.
          while (resourceRead < resourceSize)
          {
            int bytes = reader.read(resourceData, resourceRead, resourceSize - resourceRead);
            if (bytes > 0)
            {
              resourceRead += bytes;
            }
          }
          reader.close();
        }
      }
      catch (Throwable t)
      {
      }
    }
    // An index with no end offset yields null. In the example above, index 2 and higher return
    // null.
    if (index + 1 >= resourceOffsets.length)
    {
      return null;
    }
    // Returns a new copy of the entry, so callers may change it without touching resourceData.
    result = new byte[resourceOffsets[index + 1] - resourceOffsets[index]];
    System.arraycopy(resourceData, resourceOffsets[index], result, 0, resourceOffsets[index + 1] - resourceOffsets[index]);
    return result;
  }

  public static final Image createImage(int id)
  {
    byte[] imageBytes = null;
    // Once the blob is loaded, ordinary ids decode straight from it without copying. Ids 43 and 44
    // always go through the recolouring path.
    if (resourceData == null || id == 43 || id == 44)
    {
      if (id == 43 || id == 44)
      {
        try
        {
          imageBytes = loadImageBytes(id);
        }
        catch (Exception e)
        {
        }
      }
      else
      {
        // Reached only before resourceData exists. loadResourceBytes loads the blob and returns a
        // copy of the entry's bytes.
        imageBytes = loadResourceBytes(id);
      }
    }
    else
    {
      // Decodes straight from the shared blob, so these entries must already be in a format
      // Image.createImage accepts.
      return Image.createImage(resourceData, resourceOffsets[id], resourceOffsets[id + 1] - resourceOffsets[id]);
    }
    return Image.createImage(imageBytes, 0, imageBytes.length);
  }

  public static final void drawText(Graphics g, String text, int x, int y, int anchor, int fontType)
  {
    // fontType is not used here. Text is drawn with whatever font the Graphics object currently
    // has.
    g.drawString(text, x, y, anchor);
  }

  public static final int stringWidth(String text, int fontType)
  {
    // fontType is not used, and every width comes from the default font. stringWidth and charWidth
    // therefore agree with each other, but they match drawText only when the default font is the
    // one in use.
    return defaultFont.stringWidth(text);
  }

  public static final int charWidth(char character, int fontType)
  {
    return defaultFont.charWidth(character);
  }

  public static final byte[] encodePng(int width, int height, int bitDepth, byte[] imageData, int dataOffset, int dataLength, byte[] paletteData, int paletteOffset, int[] runs, int transparentIndex,
      int transparencyAlpha) throws IOException
  {
    int colorCount = 0;
    // A dataLength of -1 means the image data runs to the end of the array.
    if (dataLength == -1)
    {
      dataLength = imageData.length - dataOffset;
    }
    // runs holds pairs of start index and count within the palette. The total count sets the size
    // of the PLTE and tRNS chunks.
    for (int i = 0; i != runs.length; i += 2)
    {
      colorCount += runs[i + 1];
    }
    ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
    DataOutputStream output2 = new DataOutputStream(byteStream);
    // Resets the CRC register and discards anything left from earlier use, so the first chunk
    // starts clean.
    finishCrc();
    output2.write(PNG_SIGNATURE);
    // The IHDR data length is 13: width and height at 4 bytes each, then five single bytes.
    output2.writeInt(13);
    output2.write(IHDR_CHUNK_TYPE);
    updateCrcBytes(IHDR_CHUNK_TYPE);
    output2.writeInt(width);
    updateCrcInt(width);
    output2.writeInt(height);
    updateCrcInt(height);
    output2.writeByte(bitDepth);
    updateCrc(bitDepth);
    // Colour type 3 is indexed colour. The three zeros that follow are the only compression,
    // filter and interlace methods this writes.
    output2.writeByte(3);
    updateCrc(3);
    output2.writeByte(0);
    updateCrc(0);
    output2.writeByte(0);
    updateCrc(0);
    output2.writeByte(0);
    updateCrc(0);
    // The CRC covers the chunk type and data but not the length, which is why the length writes
    // are never fed into it.
    output2.writeInt(finishCrc());
    // PLTE holds three bytes per colour.
    output2.writeInt(colorCount * 3);
    output2.write(PLTE_CHUNK_TYPE);
    updateCrcBytes(PLTE_CHUNK_TYPE);
    for (int i = 0; i != runs.length; i += 2)
    {
      for (int p = runs[i]; p != runs[i] + runs[i + 1]; p++)
      {
        // Each palette entry is a big-endian 16-bit value with four bits each of alpha, red, green
        // and blue. Every four-bit value is widened by copying it into both halves of a byte. For
        // example, 0x0F80 gives red 0xFF, green 0x88 and blue 0x00.
        int paletteIndexValue = (paletteData[paletteOffset + 2 * p] << 8 & 0xFF00) | (paletteData[paletteOffset + 2 * p + 1] & 0xFF);
        int r = paletteIndexValue >> 8 & 0xF;
        int g = paletteIndexValue >> 4 & 0xF;
        int b = paletteIndexValue & 0xF;
        int r2 = r | r << 4;
        int g2 = g | g << 4;
        int b2 = b | b << 4;
        output2.writeByte((byte) r2);
        updateCrc((byte) r2);
        output2.writeByte((byte) g2);
        updateCrc((byte) g2);
        output2.writeByte((byte) b2);
        updateCrc((byte) b2);
      }
    }
    output2.writeInt(finishCrc());
    // A non-negative transparentIndex is one palette index. With alpha 255 the tRNS chunk runs up
    // to that index, 255 before it and 0 at it, which makes only that entry fully transparent.
    // Later entries stay opaque because PNG treats tRNS entries left out as opaque.
    if (transparentIndex >= 0 && transparencyAlpha == 255)
    {
      output2.writeInt(transparentIndex + 1);
      output2.write(TRNS_CHUNK_TYPE);
      updateCrcBytes(TRNS_CHUNK_TYPE);
      for (int p = 0; p <= transparentIndex; p++)
      {
        output2.writeByte(p != transparentIndex ? 255 : 0);
        updateCrc(p != transparentIndex ? 255 : 0);
      }
      output2.writeInt(finishCrc());
    }
    else if (transparentIndex >= 0 && transparencyAlpha != 255)
    {
      // With a partial alpha, every entry gets that alpha except transparentIndex, which gets 0.
      output2.writeInt(colorCount);
      output2.write(TRNS_CHUNK_TYPE);
      updateCrcBytes(TRNS_CHUNK_TYPE);
      for (int p = 0; p != colorCount; p++)
      {
        if (p != transparentIndex)
        {
          output2.write(transparencyAlpha);
          updateCrc(transparencyAlpha);
        }
        else
        {
          output2.write(0);
          updateCrc(0);
        }
      }
      output2.writeInt(finishCrc());
    }
    else if (transparentIndex == -2)
    {
      output2.writeInt(colorCount);
      output2.write(TRNS_CHUNK_TYPE);
      updateCrcBytes(TRNS_CHUNK_TYPE);
      for (int i = 0; i != runs.length; i += 2)
      {
        for (int p = runs[i]; p != runs[i] + runs[i + 1]; p++)
        {
          int paletteIndexValue = (paletteData[paletteOffset + 2 * p] << 8 & 0xFF00) | (paletteData[paletteOffset + 2 * p + 1] & 0xFF);
          int alpha = paletteIndexValue >> 12 & 0xF;
          output2.writeByte((byte) (alpha | alpha << 4));
          updateCrc((byte) (alpha | alpha << 4));
        }
      }
      output2.writeInt(finishCrc());
    }
    // dataLength is the byte count of the already-compressed image data, written as the IDAT
    // payload with no change.
    output2.writeInt(dataLength);
    output2.write(IDAT_CHUNK_TYPE);
    updateCrcBytes(IDAT_CHUNK_TYPE);
    output2.write(imageData, dataOffset, dataLength);
    updateCrcRange(imageData, dataOffset, dataLength);
    output2.writeInt(finishCrc());
    // IEND carries no data, so its CRC covers only the type code.
    output2.writeInt(0);
    output2.write(IEND_CHUNK_TYPE);
    updateCrcBytes(IEND_CHUNK_TYPE);
    output2.writeInt(finishCrc());
    output2.close();
    return byteStream.toByteArray();
  }

  // Replaces the placeholder palette entry 0xF000 with the colour of the current variant.
  private static byte[] loadPatchedBytes(int index)
  {
    byte[] bytes = loadResourceBytes(index);
    // Byte 3 of the compact header is the palette count, and the two-byte palette entries start at
    // byte 4.
    int count = 0xFF & bytes[3];
    for (int i = 0; i < count; i++)
    {
      // Matches the two bytes 0xF0 and 0x00, a fully opaque entry with zero colour that is used as
      // the placeholder.
      if (bytes[4 + 2 * i] == -16 && bytes[4 + 2 * i + 1] == 0)
      {
        // Takes the top four bits of each colour byte of variantSeed, keeping alpha at 0xF. For
        // example, a seed of 0x3366CC gives 0xF3 and 0x6C, which encodePng widens back to 0x33,
        // 0x66 and 0xCC.
        bytes[4 + 2 * i] = (byte) (0xF0 | variantSeed >> 20);
        bytes[4 + 2 * i + 1] = (byte) (((variantSeed & 0xF000) >> 8) + ((variantSeed & 0xF0) >> 4));
      }
    }
    return bytes;
  }

  public static final byte[] loadImageBytes(int index) throws IOException
  {
    byte[] bytes;
    if (index == 43 || index == 44)
    {
      bytes = loadPatchedBytes(index);
    }
    else
    {
      bytes = loadResourceBytes(index);
    }
    int sigIndex = 0;
    // Data that already begins with the PNG signature is returned without change.
    while (sigIndex < bytes.length && sigIndex < PNG_SIGNATURE.length && bytes[sigIndex] == PNG_SIGNATURE[sigIndex])
    {
      sigIndex++;
    }
    if (sigIndex >= PNG_SIGNATURE.length)
    {
      return bytes;
    }
    // Compact header: bit depth, width, height and palette count, one byte each, followed by the
    // palette and then the compressed pixel data.
    int bitDepthValue = bytes[0];
    int width = 0xFF & bytes[1];
    int height = 0xFF & bytes[2];
    int paletteCount = 0xFF & bytes[3];
    // A width above 255 cannot fit in one byte. When the data is longer than the header, palette,
    // width times height plus 10 bytes, the stored width is read as 256 more.
    if (bytes.length > 4 + paletteCount * 2 + width * height + 10)
    {
      width += 256;
    }
    if (index == 43 || index == 44)
    {
      // The recoloured images take their width from the variant tables instead of the header.
      width = variantCounts[index - 43][variantIndex[index - 43]] + variantOffsets[index - 43][variantIndex[index - 43]];
    }
    // The pixel data starts after the palette. All palette entries form one run, and -2 takes each
    // entry's alpha from the palette itself.
    return encodePng(width, height, bitDepthValue, bytes, 4 + paletteCount * 2, -1, bytes, 4, new int[]
    {
        0, paletteCount }, -2, 255);
  }

  public static final int finishCrc()
  {
    // Returns the finished CRC of everything fed in since the last call and resets the register to
    // all ones for the next chunk.
    int result = ~crc;
    crc = -1;
    return result;
  }

  public static final void updateCrc(int value)
  {
    // Only the low eight bits of the value matter, so 255 and (byte) 255 give the same result. The
    // mask after the shift makes it unsigned.
    crc = crcTable[(crc ^ (byte) value) & 0xFF] ^ crc >> 8 & 0xFFFFFF;
  }

  public static final void updateCrcBytes(byte[] data)
  {
    updateCrcRange(data, 0, data.length);
  }

  public static final void updateCrcRange(byte[] data, int offset, int length)
  {
    for (int i = 0; i < length; i++)
    {
      updateCrc(data[i + offset]);
    }
  }

  public static final void updateCrcInt(int value)
  {
    // Feeds the four bytes in big-endian order, matching how DataOutputStream.writeInt writes
    // them.
    updateCrc((byte) (value >> 24));
    updateCrc((byte) (value >> 16));
    updateCrc((byte) (value >> 8));
    updateCrc((byte) value);
  }

  public static final void stopCurrentPlayer()
  {
    // Passes the current index, so the index check in stopPlayer always matches and any player
    // that is open gets stopped.
    stopPlayer(playerIndex);
  }

  public static final void stopPlayer(int index)
  {
    // A call with an index other than the current one does nothing, so a stale request cannot stop
    // a newer player.
    if (index == playerIndex && player != null)
    {
      try
      {
        // Stop, deallocate and close each have their own try, so a failure in one step still lets
        // the later steps run.
        try
        {
          ((Player) player).stop();
        }
        catch (Throwable t)
        {
        }
        try
        {
          ((Player) player).deallocate();
        }
        catch (Throwable t)
        {
        }
        try
        {
          ((Player) player).close();
        }
        catch (Throwable t)
        {
        }
      }
      catch (Throwable t)
      {
      }
      // Cleared even when the player calls failed, so the next player starts from an empty state.
      player = null;
      playerIndex = -1;
    }
  }
}
