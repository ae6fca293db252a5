package com.maven.noticias.services.retro;

import android.content.Context;

import com.squareup.okhttp.OkHttpClient;

import java.util.concurrent.TimeUnit;

import retrofit.GsonConverterFactory;
import retrofit.Retrofit;

public class MultBuilderRetrofit {
    /**
     * Classe do serviço a ser utilizado
     */
    public static Class classService;
    /**
     * A Lista de provedores
     */
    public static String[] url;
    /**
     * O tempo de timeout (conexão perdida)
     */
    public static long timeOut;
    /**
     * onde os serviços são salvos
     */
    private static Object[] service;
    /**
     * Cria as listas de urls e de serviços caso ainda não existam
     */
    public static void create(){
        if(MultBuilderRetrofit.url==null){ // se for igual a null cria uma nova instância
            MultBuilderRetrofit.url=new String[3];
        }
        if(MultBuilderRetrofit.service==null){
            MultBuilderRetrofit.service=new Object[3];
        }
    }

    /**
     * Devolver o serviço montado carregando o serviço caso não tenha sido carregado
     * antes
     * @param tipo o índice do serviço a ser carregado
     * @param context
     * @return um serviço do tipo especificado
     */
    public static Object getService(int tipo,Context context){
        if(MultBuilderRetrofit.service==null){
            MultBuilderRetrofit.service=new Object[MultBuilderRetrofit.url.length];
        }

        if(MultBuilderRetrofit.service[tipo]==null){ // carrega o serviço
            MultBuilderRetrofit.build(tipo,context);
        }
        return MultBuilderRetrofit.service[tipo];
    }

    /**
     * Não usar esse método.
     * Use {@link #getService(int, Context)}
     * @param tipo
     * @return
     */
    @Deprecated
    public static Object getService(int tipo){
        if(MultBuilderRetrofit.service[tipo]==null){
            MultBuilderRetrofit.build(tipo);
        }
        return MultBuilderRetrofit.service[tipo];
    }

    /**
     * Método usado para construir uma nova API sem contexto, deprecated;
     * usar o {@link #build(int, Context)}
     * @param tipo
     */
    @Deprecated
    private static void build(int tipo){
        build(tipo,null);
    }

    /**
     * Constroi o serviço dado.
     * @param tipo o tipo do serviço
     * @param context
     */
    private static void build(int tipo,Context context){
        OkHttpClient okConfig=null;
        {
            if(context!=null){
                okConfig=new OkHttpClient();
                okConfig.setReadTimeout(40, TimeUnit.SECONDS); // tempo de timeout da leitura
                okConfig.setConnectTimeout(30, TimeUnit.SECONDS); //tempo da pede conexão
            }
        }

        Retrofit.Builder builder = new Retrofit.Builder();
        builder.addConverterFactory(GsonConverterFactory.create());
        builder.baseUrl(MultBuilderRetrofit.url[tipo]);
        if(okConfig!=null){
            builder.client(okConfig);
        }
        Retrofit retrofit =builder.build();
        MultBuilderRetrofit.service[tipo]= retrofit.create(MultBuilderRetrofit.classService);
    }
}
