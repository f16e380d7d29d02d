/*
 * Client for the app's web portal. Each endpoint method builds a URL under DOMAIN with its
 * arguments in the query string, sends it as an HTTP POST through retrieveStreamByPost or
 * retrieveStreamByMultipartPost, and parses the returned stream with the shared Gson instance;
 * getGroups uses org.json instead. The transport methods hand back a stream only for status 200,
 * unwrapping gzip when the server declares it, and null otherwise. Every endpoint method turns a
 * null stream or any parse exception into a null result after printing the stack trace, so null
 * means the call failed for any reason. Each call blocks for the whole network round trip.
 */
package com.dalrovel.russiac2c.utils;

import android.util.Log;

import com.google.gson.Gson;
import com.dalrovel.russiac2c.model.Group;
import com.dalrovel.russiac2c.model.LastLocation;
import com.dalrovel.russiac2c.model.Location;
import com.dalrovel.russiac2c.utils.response.AllStatisticResponse;
import com.dalrovel.russiac2c.utils.response.BaseResponse;
import com.dalrovel.russiac2c.utils.response.Comment;
import com.dalrovel.russiac2c.utils.response.CommentsResponse;
import com.dalrovel.russiac2c.utils.response.LikeResponse;
import com.dalrovel.russiac2c.utils.response.LoginResponse;
import com.dalrovel.russiac2c.utils.response.News;
import com.dalrovel.russiac2c.utils.response.NewsResponse;
import com.dalrovel.russiac2c.utils.response.Question;
import com.dalrovel.russiac2c.utils.response.QuestionsResponse;
import com.dalrovel.russiac2c.utils.response.SendNewsResponse;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.json.JSONObject;

public class ServiceProvider {
    /**
     * String values for the service query parameter of login and shareNews, which send them
     * unchanged.
     */
    public static String SERVICE_FACEBOOK = "facebook";
    public static String SERVICE_VK = "vk";
    public static String SERVICE_TWITTER = "twitter";
    private static ServiceProvider instance;
    /**
     * Base URL every endpoint path is appended to. It is read from the portal.url system property
     * when the class loads, with a built-in fallback, and it must end with a slash because paths
     * such as "login_user.php" are concatenated directly.
     */
    private static String DOMAIN = System.getProperty("portal.url", "http://portal.c2c-service.example/Coast2Coast/");
    /**
     * A single parser per instance, reused by every endpoint method.
     */
    private Gson gson;

    public ServiceProvider() {
        gson = new Gson();
    }

    /**
     * Creates the shared instance on the first call and returns that same object afterwards; the
     * public constructor still lets callers make separate instances.
     */
    public static ServiceProvider getInstance() {
        if (instance == null) {
            instance = new ServiceProvider();
        }

        return instance;
    }

    /**
     * Appends each optional credential only when it is non-null, and the values are not
     * URL-encoded, so they must not contain '&', '=' or spaces. For example, login("vk", "abc",
     * null, "42") requests login_user.php?service=vk&token=abc&user_id=42.
     */
    public LoginResponse login(String service, String token, String secret, String user_id) {
        InputStream source = null;
        Reader reader = null;
        String url = DOMAIN + "login_user.php?service=" + service;
        if (token != null) {
            url += "&token=" + token;
        }

        if (secret != null) {
            url += "&secret=" + secret;
        }

        if (user_id != null) {
            url += "&user_id=" + user_id;
        }
        // An empty body string means the POST has no entity, so all parameters travel in the query
        // string.
        source = retrieveStreamByPost(url, "");
        LoginResponse response = null;
        if (source != null) {
            try {
                // The stream is decoded with the platform default charset; any Gson failure is
                // caught and leaves response null.
                reader = new InputStreamReader(source);
                response = gson.fromJson(reader, LoginResponse.class);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return response;
    }

    /**
     * Builds the URL the same way as login, but post_id is a primitive and so is always present.
     */
    public BaseResponse shareNews(String service, String token, String secret, int post_id) {
        InputStream source = null;
        Reader reader = null;
        String url = DOMAIN + "share_post.php?service=" + service;
        if (token != null) {
            url += "&token=" + token;
        }

        if (secret != null) {
            url += "&secret=" + secret;
        }
        url += "&post_id=" + post_id;
        source = retrieveStreamByPost(url, "");
        BaseResponse response = null;
        if (source != null) {
            try {
                reader = new InputStreamReader(source);
                response = gson.fromJson(reader, BaseResponse.class);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return response;
    }

    /**
     * Only the message text is URL-encoded, so spaces and non-ASCII characters survive: "hi there"
     * is sent as "hi+there".
     */
    public BaseResponse addQuestion(int uid, String message) {
        InputStream source = null;
        try {
            // A null message makes encode throw. The exception lands in the catch below and the
            // method returns null without any request being sent.
            message = URLEncoder.encode(message,"utf-8");
            String url = DOMAIN + "add_question.php?uid=" + uid + "&text=" + message;
            source = retrieveStreamByPost(url, "");
            Reader reader = null;
            BaseResponse response = null;
            if (source != null) {
                reader = new InputStreamReader(source);
                response = gson.fromJson(reader, BaseResponse.class);
                return response;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Sends the answer as a multipart POST. The text and ids go in the query string, and the
     * optional picture, a local file path, goes in the body. lang, video and video_image are
     * appended without encoding.
     */
    public BaseResponse addAnswer(int uid, int question_id, String message, String lang, String picture, String video, String video_image) {

        try {
            message = URLEncoder.encode(message, "utf-8");
            String url = DOMAIN + "add_answer.php?uid=" + uid + "&text=" + message + "&question_id=" + question_id + "&lang=" + lang;
            if (video != null) {
                url += "&youtube_id=" + video;
            }
            if (video_image != null) {
                url += "&video_image=" + video_image;
            }
            // The part name "image" is one of the names retrieveStreamByMultipartPost uploads as a
            // file. With no picture the list stays empty, and the POST carries no body.
            ArrayList<NameValuePair> arrayList = new ArrayList<NameValuePair>();
            if (picture != null) {
                arrayList.add(new BasicNameValuePair("image", picture));
            }
            // The multipart helper throws on network errors instead of returning null, so the
            // outer catch turns those failures into a null result as well.
            InputStream source = retrieveStreamByMultipartPost(url, arrayList);
            Reader reader = null;
            BaseResponse response = null;
            if (source != null) {
                reader = new InputStreamReader(source);
                response = gson.fromJson(reader, BaseResponse.class);
                return response;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Sends only the id and returns the parsed status, or null if the request or parsing fails.
     */
    public BaseResponse deleteQuestion(int question_id) {
        InputStream source = null;
        try {
            String url = DOMAIN + "delete_question.php?question_id=" + question_id;
            source = retrieveStreamByPost(url, "");
            Reader reader = null;
            BaseResponse response = null;
            if (source != null) {
                reader = new InputStreamReader(source);
                response = gson.fromJson(reader, BaseResponse.class);
                return response;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public BaseResponse deleteNews(int post_id) {
        InputStream source = null;
        try {
            String url = DOMAIN + "delete_post.php?post_id=" + post_id;
            source = retrieveStreamByPost(url, "");
            Reader reader = null;
            BaseResponse response = null;
            if (source != null) {
                reader = new InputStreamReader(source);
                response = gson.fromJson(reader, BaseResponse.class);
                return response;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Returns the list inside the parsed wrapper. If parsing fails, or Gson yields no object and
     * reading its response field throws, the catch makes the method return null. A null result is
     * therefore different from an empty list, which means the server answered with no questions.
     */
    public List<Question> getQuestions(List<String> lang, int offset, int count, int uid) {
        String str = AppHelper.getLangStr(lang);
        InputStream source = retrieveStreamByPost(DOMAIN + "get_questions.php?lang=" + str + "&offset=" + offset + "&count=" + count + "&uid=" + uid, "");
        Reader reader = null;
        QuestionsResponse response = null;
        if (source != null) {
            try {
                reader = new InputStreamReader(source);
                response = gson.fromJson(reader, QuestionsResponse.class);
                return response.response;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Same paging query as getQuestions, but without a language filter.
     */
    public List<Question> getAllQuestions(int offset, int count, int uid) {
        InputStream source = retrieveStreamByPost(DOMAIN + "get_all_questions.php?offset=" + offset + "&count=" + count + "&uid=" + uid, "");
        Reader reader = null;
        QuestionsResponse response = null;
        if (source != null) {
            try {
                reader = new InputStreamReader(source);
                response = gson.fromJson(reader, QuestionsResponse.class);
                return response.response;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Same flow as getQuestions, but it uses the post endpoint and NewsResponse.
     */
    public List<News> getNews(List<String> lang, int offset, int count, int uid) {
        String str = AppHelper.getLangStr(lang);
        InputStream source = retrieveStreamByPost(DOMAIN + "get_posts.php?lang=" + str + "&offset=" + offset + "&count=" + count + "&uid=" + uid, "");
        Reader reader = null;
        NewsResponse response = null;
        if (source != null) {
            try {
                reader = new InputStreamReader(source);
                response = gson.fromJson(reader, NewsResponse.class);
                return response.response;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Title and message are URL-encoded; a null for either throws inside the try, and the method
     * returns null. The picture path is uploaded as an "image" file part exactly as in addAnswer.
     */
    public SendNewsResponse sendNews(String lang, String title, String message, String picture, String video, String video_image) {
        InputStream source = null;

        try {
            String url = DOMAIN + "send_post.php?lang=" + lang;
            url += "&title=" + URLEncoder.encode(title, "utf-8");
            url += "&text=" + URLEncoder.encode(message, "utf-8");

            if (video != null) {
                url += "&youtube_id=" + video;
            }
            if (video_image != null) {
                url += "&video_image=" + video_image;
            }


            ArrayList<NameValuePair> arrayList = new ArrayList<NameValuePair>();
            if (picture != null) {
                arrayList.add(new BasicNameValuePair("image", picture));
            }
            source = retrieveStreamByMultipartPost(url, arrayList);
            Reader reader = null;
            SendNewsResponse response = null;
            if (source != null) {
                reader = new InputStreamReader(source);
                response = gson.fromJson(reader, SendNewsResponse.class);
                return response;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Unwraps the Location from its LastLocation envelope, with the same null-on-any-failure rule
     * as the list getters.
     */
    public Location getLastLocation() {
        InputStream source = retrieveStreamByPost(DOMAIN + "get_location.php", "");
        Reader reader = null;
        LastLocation response = null;
        if (source != null) {
            try {
                reader = new InputStreamReader(source);
                response = gson.fromJson(reader, LastLocation.class);
                return response.response;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Fetches a static JSON object and turns each top-level key into a Group paired with its value
     * read as a string. For example, {"a":"Alpha","b":"Beta"} gives two groups, ("a","Alpha") and
     * ("b","Beta"). Malformed JSON throws inside the try, and the partly built list is dropped in
     * favour of null.
     */
    public List<Group> getGroups() {
        InputStream is = retrieveStreamByPost(DOMAIN + "groups.json", "");
        List<Group> groups = null;
        if (is != null) {
            try {
                groups = new ArrayList<Group>();
                String jsonText = convertStreamToString(is);
                JSONObject groupsObject = new JSONObject(jsonText);
                Iterator<?> keys = groupsObject.keys();

                for (; keys.hasNext(); ) {
                    String key = keys.next().toString();
                    Group group = new Group(key, groupsObject.getString(key));
                    groups.add(group);
                }
                return groups;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    public AllStatisticResponse getStatistic() {
        // The current millisecond count is the whole query string, so each call asks for a
        // distinct URL.
        InputStream source = retrieveStreamByPost(DOMAIN + "stat?" + System.currentTimeMillis(), "");
        Reader reader = null;
        AllStatisticResponse response = null;
        if (source != null) {
            try {
                reader = new InputStreamReader(source);
                response = gson.fromJson(reader, AllStatisticResponse.class);
                return response;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    public List<Comment> getComments(int post_id, int offset, int count) {
        InputStream source = retrieveStreamByPost(DOMAIN + "get_comments.php?post_id=" + post_id + "&offset=" + offset + "&count=" + count, "");
        Reader reader = null;
        CommentsResponse response = null;
        if (source != null) {
            try {
                reader = new InputStreamReader(source);
                response = gson.fromJson(reader, CommentsResponse.class);
                return response.response;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * If encoding the message fails, the catch leaves source null and the method falls through to
     * return null without sending anything.
     */
    public BaseResponse addComments(int uid, int post_id, String message) {
        InputStream source = null;
        try {
            source = retrieveStreamByPost(DOMAIN + "add_comment.php?uid=" + uid + "&post_id=" + post_id + "&message=" + URLEncoder.encode(message,"utf-8"), "");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        Reader reader = null;
        BaseResponse response = null;
        if (source != null) {
            try {
                reader = new InputStreamReader(source);
                response = gson.fromJson(reader, BaseResponse.class);
                return response;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Returns the whole LikeResponse rather than unwrapping a field, so callers read its contents
     * themselves.
     */
    public LikeResponse likePost(int uid, int post_id) {
        InputStream source = retrieveStreamByPost(DOMAIN + "like_post.php?uid=" + uid + "&post_id=" + post_id, "");
        Reader reader = null;
        LikeResponse response = null;
        if (source != null) {
            try {
                reader = new InputStreamReader(source);
                response = gson.fromJson(reader, LikeResponse.class);
                return response;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Sends the post id as "id" and the external id unencoded, so facebookId must already be safe
     * to place in a URL.
     */
    public BaseResponse setPostIdFacebookId(int post_id, String facebookId) {
        InputStream source = retrieveStreamByPost(DOMAIN + "set_post_id.php?id=" + post_id + "&facebook_id=" + facebookId, "");
        Reader reader = null;
        BaseResponse response = null;
        if (source != null) {
            try {
                reader = new InputStreamReader(source);
                response = gson.fromJson(reader, BaseResponse.class);
                return response;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }


    /**
     * Reads the stream line by line and appends '\n' after every line, including the last, so
     * "a\r\nb" becomes "a\nb\n". It closes the stream in the finally block. On a read error it
     * returns whatever was collected before the failure. Bytes are decoded with the platform
     * default charset.
     */
    static public String convertStreamToString(java.io.InputStream is) {
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();
        String line = null;
        try {
            while ((line = reader.readLine()) != null) {
                sb.append(line + "\n");
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return sb.toString();
    }

    public InputStream retrieveStreamByPost(String url, String reqEntityStr) {
        // Passing null pairs means the body is reqEntityStr when that is non-empty and nothing
        // otherwise. Every endpoint method here passes "", so its requests have no body.
        return retrieveStreamByPost(url, reqEntityStr, null);
    }

    /**
     * Unlike the other transport method, this one lets ClientProtocolException and IOException
     * escape to the caller and returns null only for a non-200 status.
     */
    private InputStream retrieveStreamByMultipartPost(String url, ArrayList<NameValuePair> nameValuePairs) throws ClientProtocolException, IOException {
        Log.d("HTTP GET", url);
        HttpClient httpClient = new DefaultHttpClient();
        // Allows 45 seconds to connect and 30 seconds of socket inactivity while reading, before
        // the call fails with an exception.
        HttpConnectionParams.setConnectionTimeout(httpClient.getParams(), 45000);
        HttpConnectionParams.setSoTimeout(httpClient.getParams(), 30000);
        InputStream instream = null;
        HttpContext localContext = new BasicHttpContext();
        HttpPost httpPost = new HttpPost(url);

        // Asking for gzip is safe because the response is unwrapped below whenever the server
        // marks it as gzip-encoded.
        httpPost.addHeader("Accept-Encoding", "gzip");
        MultipartEntity entity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
        boolean add = false;
        // Pairs with a null value are skipped. The names picture, image and video, in any case,
        // are treated as local file paths and uploaded as files; every other name is sent as a
        // text part.
        for (int i = 0; i < nameValuePairs.size(); i++) {
            if (nameValuePairs.get(i).getValue() != null) {
                add = true;
                String name = nameValuePairs.get(i).getName();
                if (name.equalsIgnoreCase("picture") || name.equalsIgnoreCase("image") || name.equalsIgnoreCase("video")) {
                    entity.addPart(nameValuePairs.get(i).getName(), new FileBody(new File(nameValuePairs.get(i).getValue())));
                } else {
                    entity.addPart(nameValuePairs.get(i).getName(), new StringBody(nameValuePairs.get(i).getValue()));
                }
            }
        }

        // The entity is attached only if at least one part was added; otherwise the POST is sent
        // with no body.
        if (add) {
            httpPost.setEntity(entity);
        }

        HttpResponse httpResponse = httpClient.execute(httpPost, localContext);
        // Any status other than 200 leaves instream null, so callers cannot tell an HTTP error
        // from an empty reply.
        if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
            instream = httpResponse.getEntity().getContent();
            Header contentEncoding = httpResponse.getFirstHeader("Content-Encoding");
            // Wraps the raw content in a GZIPInputStream only when Content-Encoding says gzip, so
            // callers always read plain bytes.
            if (contentEncoding != null && contentEncoding.getValue().equalsIgnoreCase("gzip")) {
                instream = new GZIPInputStream(instream);
            }
        }
        return instream;
    }

    /**
     * Builds the body from the non-null pairs as multipart, or else from reqEntityStr when that is
     * non-empty. A null reqEntityStr together with no usable pairs throws at the equals call.
     * Network errors abort the request and return null, and so does a non-200 status.
     */
    public InputStream retrieveStreamByPost(String url, String reqEntityStr, ArrayList<NameValuePair> nameValuePairs) {
        // the query string can carry access tokens and secrets, so only the path is logged
        int queryStart = url.indexOf('?');
        Log.d("HTTP GET", queryStart >= 0 ? url.substring(0, queryStart) : url);
        DefaultHttpClient httpClient = new DefaultHttpClient();
        HttpConnectionParams.setConnectionTimeout(httpClient.getParams(), 45000);
        HttpConnectionParams.setSoTimeout(httpClient.getParams(), 30000);
        InputStream instream = null;
        boolean add;
        HttpPost httpPost = new HttpPost(url);
        httpPost.addHeader("Content-Type", "application/json");
        httpPost.addHeader("Accept-Encoding", "gzip");
        try {
            MultipartEntity entity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
            add = false;
            if (nameValuePairs != null) {
                for (int i = 0; i < nameValuePairs.size(); i++) {
                    if (nameValuePairs.get(i).getValue() != null) {
                        add = true;
                        // Only the exact name "picture", in any case, becomes a file part here;
                        // "image" and "video" are sent as plain text. This differs from
                        // retrieveStreamByMultipartPost.
                        if (nameValuePairs.get(i).getName().equalsIgnoreCase("picture")) {
                            entity.addPart(nameValuePairs.get(i).getName(), new FileBody(new File(nameValuePairs.get(i).getValue())));
                        } else {
                            entity.addPart(nameValuePairs.get(i).getName(), new StringBody(nameValuePairs.get(i).getValue()));
                        }
                    }
                }
            }

            // Multipart parts take precedence, so reqEntityStr is ignored whenever any pair had a
            // value.
            if (add) {
                httpPost.setEntity(entity);
            } else if (!reqEntityStr.equals("")) {
                httpPost.setEntity(new StringEntity(reqEntityStr));
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        try {
            HttpResponse httpResponse = httpClient.execute(httpPost, new BasicHttpContext());
            if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                instream = httpResponse.getEntity().getContent();
                Header contentEncoding = httpResponse.getFirstHeader("Content-Encoding");
                if (contentEncoding != null && contentEncoding.getValue().equalsIgnoreCase("gzip")) {
                    instream = new GZIPInputStream(instream);
                }
            }
        } catch (IOException e) {
            // Aborting releases the connection before the failure is reported as a null stream;
            // ClientProtocolException is an IOException, so it ends up here too.
            httpPost.abort();
            e.printStackTrace();
            instream = null;
        }
        return instream;
    }
}
